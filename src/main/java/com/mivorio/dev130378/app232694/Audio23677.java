/*
 * Shows a list of audio tracks and drives playback of that list through a bound AudioService: the
 * user can play, pause, seek, skip, shuffle and repeat, and can long-press a row for per-track
 * actions such as system sounds, sharing, track info and cache downloads. onStart binds the player
 * service and registers three local broadcast receivers, and onStop undoes all of it, so the
 * controls follow playback only while the activity is started. The playlist is either built at
 * once from resource arrays or, when expandable, loaded or expanded by Audio23677_PlaylistManager,
 * whose broadcasts replace the playlist field, resync the service and repoint the adapter. Shuffle
 * and repeat modes are stored in a named private preferences file and read back on every query,
 * while the scroll row and track index go to the activity's own preferences. Track details are
 * fetched by async tasks whose callbacks post to the handler, which swaps progress dialog 3 for
 * detail dialog 2.
 */
package com.mivorio.dev130378.app232694;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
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
import android.view.SubMenu;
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

import com.mivorio.dev130378.app232694.AudioService.PlaybackState;
import com.mivorio.dev130378.app232694.CacheItem.CacheState;
import com.mivorio.dev130378.app232694.Playlist.PlayOrder;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the OnClickListener for every transport and mode button wired in onCreate, and as the
 * PlaylistAdapter's row-click and context-menu listener, so the row position the adapter reports
 * is used directly as an index into the playlist field.
 */
public class Audio23677 extends MivorioActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ItemContextMenuListener
{
    private static boolean enabled = true;
    /**
     * One ParentChecker is shared by all instances of this activity; isParentReachable asks it
     * about the "material" key each time the base class queries whether the parent screen can be
     * reached.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Set in onCreate; many methods call recyclerView.getAdapter() without checking recyclerView
     * for null, so they rely on onCreate having found R.id.recycler in the layout.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * -1 marks an accent color not yet resolved; onCreate fills it from AppUtils.getAccentColor
     * only while it is still -1, and both share paths pass it to AppUtils.getAppName.
     */
    int accentColor = -1;
    /**
     * Set only by onToolbarSwatchReady, and only when the swatch supplies a color other than -1;
     * it is then used as the controls bar background.
     */
    private int toolbarColor;
    /**
     * Remembers the context-menu group (1, 2 or 3) while a write-settings or storage permission
     * flow is running, so onActivityResult and onRequestPermissionsResult can finish the request
     * later; -1 means no request is waiting.
     */
    private int pendingRequestCode = -1;
    /**
     * Holds the row position (the context menu item id) that the waiting request applies to;
     * resetPendingRequestCode sets this and pendingRequestCode back to -1 together.
     */
    private int pendingRequestGroup = -1;
    /**
     * Reloaded from PodcastPreferences on every onStart.
     */
    private PlayerPreference playerType = PlayerPreference.STREAM;
    /**
     * Created on the first showToast call and reused afterwards, so a new message replaces the
     * text of the same Toast instead of queueing a second one.
     */
    private Toast toast = null;
    /**
     * Starting value only; applyThemeColors replaces it in onCreate when the toolbar theme
     * attribute resolves and again when onToolbarSwatchReady supplies a color. Play, pause,
     * previous, next, title and both time labels are tinted with it.
     */
    private int highlightColor = -536870913;
    /**
     * Tint for the shuffle and repeat indicators when they are inactive; applyThemeColors derives
     * it from highlightColor through ThemeUtils.getSecondaryColor when the toolbar theme resolves,
     * and otherwise copies highlightColor.
     */
    private int iconColor = -536870913;
    /**
     * True from onServiceConnected until onStop unbinds or onServiceDisconnected fires; onStop
     * only unbinds when it is set.
     */
    private boolean serviceBound = false;
    /**
     * Set when bindService is called in onStart or playTrack and cleared only in onStop after a
     * completed bind, so onStart does not issue a second bind while the first one is still
     * pending.
     */
    private boolean serviceBinding = false;
    /**
     * The four context-menu flags gate both the entries added in onCreateItemContextMenu and the
     * matching branches in onContextItemSelected, so an entry that is not offered is also not
     * acted on.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Decides in onCreateOptionsMenu whether the share item is kept and shown as an action or
     * removed from the menu.
     */
    private boolean shareActionEnabled = true;
    /**
     * True when the track arrays describe a playlist that Audio23677_PlaylistManager must expand;
     * it decides how onCreate obtains the playlist, whether onStop saves it and whether onRestart
     * reloads it. It is saved under "PlaylistIsExpandable".
     */
    private boolean playlistExpandable;
    /**
     * Asks for track 0 to be played once both the playlist and the service exist; whichever of
     * onServiceConnected and updateList runs with both available consumes it and clears it, so it
     * fires once.
     */
    private boolean autoPlayPending;
    /**
     * Set while the activity hands over a non-configuration instance in
     * onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingInstance;
    /**
     * Refresh menu item whose action view is expanded as the refresh animation; null before the
     * menu is created and whenever the refresh item was removed, in which case the animation is
     * only recorded in startProgressWhenReady.
     */
    private MenuItem refreshItem;
    /**
     * Records that a refresh animation was requested while refreshItem did not exist yet;
     * onCreateOptionsMenu starts it once the item is found, and it is saved across recreation
     * under "StartProgressWhenActionReady".
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh item stays in the options menu; onCreate sets it true only for
     * expandable playlists, and it is saved under "NeedRefreshAction".
     */
    private boolean needRefreshAction;
    /**
     * Visibility the blinker applies on its next tick; it is flipped after each tick so the time
     * label alternates between shown and hidden.
     */
    private boolean blinkVisible = false;
    /**
     * True while detail dialog 2 is meant to be visible; saved and restored with the instance
     * state and cleared by the dialog's OK and cancel handlers, and onPrepareDialog fills the
     * dialog only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * Scroll offset of the dialog's scroll view, captured in onSaveInstanceState and reapplied
     * after the dialog is prepared; showTrackInfo resets it to 0 for a fresh stream result.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo* strings are exactly what onPrepareDialog renders in dialog 2; a null or empty
     * value hides that field's heading, line and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched; set before dialog 3 opens and cleared by every
     * callback outcome. It is saved under "GettingTrackInfo", and onCreate treats a restored value
     * as track info still in progress.
     */
    AudioItem pendingItem;
    /**
     * The running metadata task; cancelling dialog 3 or destroying the activity stops it through
     * cancel(true), and every callback outcome sets it back to null.
     */
    MetadataTask currentTask;
    /**
     * URL of the last stream whose stats fetch reported an error; MetadataCallback.onError sets
     * it, a non-empty stats result clears it, and isNewHtml compares each stream URL with it so
     * the failing URL is not fetched again. It is read and written from task callbacks as well as
     * from onPrepareDialog.
     */
    volatile String lastBadHtml;
    /**
     * Created together with the activity on the thread that constructs it; task callbacks post
     * their dialog work through it so showDialog and removeDialog run on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * The list this screen shows. It is replaced by the service's instance on connect or by the
     * manager's loaded or expanded list, and the adapter must be repointed through updateList or
     * adapter.setPlaylist whenever that happens.
     */
    private Playlist playlist;
    /**
     * Set in onServiceConnected; onServiceDisconnected leaves it set and onDestroy clears it, so
     * code tests it for null rather than testing serviceBound.
     */
    private AudioService audioService;
    /**
     * The three receivers are created and registered with the LocalBroadcastManager in onStart and
     * unregistered and nulled in onStop; the null checks make registration happen once per start.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * When this is null the cache actions fall back to starting AudioCacheService with an intent
     * that carries the same URL and flags.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    /**
     * Looked up again by updatePlayerUi on each call and nulled in onStop; the progress loop and
     * POSITION_CHANGED handling skip their updates while it is null.
     */
    private SeekBar seekBar;
    /**
     * The three text views are found lazily by setCurrentTime, setTotalTime and setTrackTitle and
     * kept once found.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    /**
     * View inflated for dialog 2 in onCreateDialog; onPrepareDialog fills its fields and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Last text shown as the track title; saved under "StatusText", shown again in onCreate, and
     * compared with the no_track string to decide whether the title may be overwritten or cleared.
     */
    private String statusText;
    /**
     * Screen rotation read in onCreate from the default display; stays -1 when no display is
     * returned.
     */
    private int lastRotation = -1;
    /**
     * Each tick flips the current-time label between visible and invisible to mark a paused track;
     * stopBlinking stops the timer and forces the label visible again.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            // Nothing happens until setCurrentTime has looked the label up.
            if (Audio23677.this.currentTimeView != null)
            {
                Audio23677.this.currentTimeView.setVisibility(Audio23677.this.blinkVisible ? View.VISIBLE : View.INVISIBLE);
                Audio23677.this.blinkVisible = !Audio23677.this.blinkVisible;
            }
        }
    });
    /**
     * Polling loop for the playing position: it copies the service position into the seek bar and
     * time label, then schedules itself again after 1000 ms only while the service reports
     * playing.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            // Without a service reference the loop ends here and is not rescheduled.
            if (Audio23677.this.audioService == null)
            {
                return;
            }

            if (Audio23677.this.seekBar != null)
            {
                final int position = Audio23677.this.audioService.getPosition();
                // -1 is treated as no known position: the label shows "0:00" while the bar
                // receives the -1 as given.
                if (position != -1)
                {
                    Audio23677.this.seekBar.setProgress(position);
                    Audio23677.this.setCurrentTime(TimeFormatter.format(position));
                }
                else
                {
                    Audio23677.this.seekBar.setProgress(position);
                    Audio23677.this.setCurrentTime("0:00");
                }
                if (Audio23677.this.audioService.isPlaying())
                {
                    // Posting on the seek bar ties the callback to that view; once playback pauses
                    // or stops the chain ends, and updatePlayerUi starts a new one when playback
                    // resumes.
                    Audio23677.this.seekBar.postDelayed(Audio23677.this.progressUpdater, 1000);
                }
            }
        }
    };
    /**
     * Background cache reconciliation task; onStop cancels it and drops the reference.
     */
    private CacheSyncTask syncTask;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, read only on a fresh start;
     * -1 means none. Whichever of onServiceConnected and updateList runs with both the service and
     * the playlist available consumes it and sets it back to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Connection used by the AudioService binds in onStart and playTrack; on connect it reconciles
     * this screen's playlist with the service's and runs any pending auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder binder)
        {
            // The binder must be a ServiceBinder; the null checks on audioService that follow
            // cover a serviceRef that yields no service.
            Audio23677.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            Audio23677.this.serviceBound = true;
            // Controls are refreshed as soon as the service is known, before the playlists are
            // reconciled below.
            Audio23677.this.updatePlayerUi();
            // Restarts the blinking time label when the service is already paused on this screen's
            // list, for example when the activity comes back to the foreground.
            if (Audio23677.this.audioService != null && Audio23677.this.isPlayingCurrentPlaylist() && Audio23677.this.audioService.getPlaybackState() == PlaybackState.Paused && Audio23677.this.blinker != null)
            {
                Audio23677.this.blinker.start();
            }
            if (Audio23677.this.playlist != null && Audio23677.this.audioService != null)
            {
                final Playlist playlist = Audio23677.this.audioService.getPlaylist();
                // A service holding no tracks adopts this screen's playlist, with player type 0
                // and auto-resume turned off.
                if (playlist == null || playlist.size() == 0)
                {
                    Audio23677.this.audioService.setPlaylist(Audio23677.this.playlist);
                    Audio23677.this.audioService.playerType = 0;
                    Audio23677.this.audioService.setAutoResume(false);
                }
                else if (Audio23677.this.playlist.isSameAs(playlist))
                {
                    // Playlist is non-null, non-empty, and matches.
                    Audio23677.this.playlist = playlist;
                    // When the service already holds the same list, its instance replaced
                    // this.playlist just above, so the index and state shown match actual
                    // playback; the adapter is repointed at that instance below.
                    Audio23677.this.audioService.playerType = 0;
                    Audio23677.this.audioService.setAutoResume(false);
                    final PlaylistAdapter adapter = (PlaylistAdapter) Audio23677.this.recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.setPlaylist(playlist);
                    }
                }
                
                // Auto-play runs here only if the playlist already existed when the service
                // connected; otherwise updateList performs it later. A specific track wins over
                // the generic track-0 request, and both flags are cleared so the request fires
                // once.
                if (Audio23677.this.autoPlayTrack >= 0)
                {
                    Audio23677.this.playTrack(Audio23677.this.autoPlayTrack);
                    Audio23677.this.autoPlayTrack = -1;
                    Audio23677.this.autoPlayPending = false;
                }
                else if (Audio23677.this.autoPlayPending)
                {
                    Audio23677.this.playTrack(0);
                    Audio23677.this.autoPlayPending = false;
                }
            }
            // Icons are redrawn from the stored preferences, which are what getShuffleMode and
            // getRepeatMode read.
            Audio23677.this.updateShuffleIcon(Audio23677.this.getShuffleMode());
            Audio23677.this.updateRepeatIcon(Audio23677.this.getRepeatMode());
        }
        
        @Override
        public final void onServiceDisconnected(final ComponentName name)
        {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            Audio23677.this.serviceBound = false;
        }
    };
    /**
     * Connection for AudioCacheService; on connect it stores the service, sets its current file to
     * "audio_cache.dat" and passes "Audio23677_cache.dat" to requestMergeAndDelete.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder binder)
        {
            Audio23677.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            Audio23677.this.cacheServiceBound = true;
            Audio23677.this.audioCacheService.setCurrentFile("audio_cache.dat");
            Audio23677.this.audioCacheService.requestMergeAndDelete("Audio23677_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name)
        {
            // Disconnect clears the bound flag and trackInfoTask but leaves audioCacheService set.
            Audio23677.this.cacheServiceBound = false;
            Audio23677.this.trackInfoTask = null;
        }
    };
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheCallbacks trackInfoTask;

    /**
     * Row tap: negative positions are ignored; any other position is played through playTrack and
     * a Play event is sent to Analytics.
     */
    @Override
    public final void onItemClick(final int index)
    {
        if (index < 0)
        {
            return;
        }
        this.playTrack(index);
        this.getEventName();
        this.getActivityTitleForAnalytics();
        Analytics.trackEvent("Audio", "Play", "Audio23677");
    }

    /**
     * Builds the per-row context menu. Every entry uses the row position as its item id and an
     * action number as its group id, and onContextItemSelected switches on that group. Positions
     * outside the playlist get no entries at all.
     */
    @Override
    public final void onCreateItemContextMenu(final ContextMenu menu, final int position)
    {
        if (this.playlist == null || !this.playlist.isValidIndex(position))
        {
            return;
        }

        final AudioItem item = this.playlist.getItem(position);
        // Only a real item gets its title as header and the track-info entry in group 6; a null
        // item gets the generic header and no info entry.
        if (item != null)
        {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
        else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry also requires telephony; hasTelephony counts a missing
        // TelephonyManager as having telephony.
        if (this.ringtoneMenuEnabled && this.hasTelephony())
        {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (this.notificationMenuEnabled)
        {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (this.alarmMenuEnabled)
        {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (this.shareMenuEnabled)
        {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Analytics title comes from the activity title string resource.
     */
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return this.getString(R.string.Audio23677_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Candidate parent activities come from the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Delegates to the shared checker with this activity and the "material" key.
        return Audio23677.parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Request code 50 is the one requestSettingsPermission uses for the system write-settings
     * screen. On return the parked sound request is resumed if writing is now allowed, and cleared
     * if it is not; super is called for every request code.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data)
    {
        if (requestCode == 50)
        {
            if (this.canWriteSettings())
            {
                // Both parked values must still be set; if a dialog handler already cleared them,
                // nothing is resumed.
                if (this.pendingRequestCode != -1 && this.pendingRequestGroup != -1)
                {
                    this.setRingtoneWithPermission(this.pendingRequestCode, this.pendingRequestGroup);
                }
            }
            else
            {
                this.resetPendingRequestCode();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Routes clicks from the transport and mode buttons by view id; buttons that talk to the
     * service do nothing while no service reference is held.
     */
    @Override
    public void onClick(final View view)
    {
        if (view == null)
        {
            return;
        }

        final int id = view.getId();
        if (id == R.id.play)
        {
            if (this.audioService == null)
            {
                return;
            }
            // Play hands this screen's playlist to the service first, then starts it at the
            // playlist's current index, or at 0 without a playlist. Example: current index 4 sends
            // TRACK_INDEX 4 with PLAYER_TYPE 0.
            this.audioService.setPlaylist(Audio23677.this.playlist);
            this.audioService.playerType = 0;
            final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            int currentIndex = 0;
            if (this.playlist != null)
            {
                currentIndex = this.playlist.getCurrentIndex();
            }
            intent.putExtra("com.mivorio.dev130378.app232694.extra.TRACK_INDEX", currentIndex);
            intent.putExtra("com.mivorio.dev130378.app232694.extra.PLAYER_TYPE", 0);
            this.startService(intent);
            this.getEventName();
            this.getActivityTitleForAnalytics();
            Analytics.trackEvent("Audio", "Play", "Audio23677");
        }
        else if (id == R.id.pause)
        {
            // Pause and stop are sent with the service's own action strings through startService,
            // whichever list the service is playing.
            if (this.audioService != null)
            {
                this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
            }
        }
        else if (id == R.id.stop)
        {
            if (this.audioService != null)
            {
                this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
        }
        else if (id == R.id.prev)
        {
            // Previous goes to the service only when it plays this list; otherwise only the
            // playlist's own index moves and the rows are redrawn, without starting playback, and
            // without a playlist a toast is shown.
            if (this.isPlayingCurrentPlaylist())
            {
                this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
            }
            else if (this.playlist != null)
            {
                this.playlist.previous();
                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next)
        {
            // Next mirrors previous, moving the local index with Advance.MANUAL when the service
            // is not on this list.
            if (this.isPlayingCurrentPlaylist())
            {
                this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
            }
            else if (this.playlist != null)
            {
                this.playlist.next(Playlist.Advance.MANUAL);
                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle)
        {
            // Toggles between the two orders; any order other than SEQUENTIAL switches back to
            // SEQUENTIAL.
            if (this.getShuffleMode() == PlayOrder.SEQUENTIAL)
            {
                this.setShuffleMode(PlayOrder.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                this.setShuffleMode(PlayOrder.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat)
        {
            // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step
            // with its own toast.
            final Playlist.RepeatMode repeatMode = this.getRepeatMode();
            switch (repeatMode)
            {
                case OFF:
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                    break;
                case ALL_TRACKS:
                    this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                    break;
                case ONE_TRACK:
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                    break;
            }
        }
    }

    /**
     * Handles context actions. The item id is the row position and the group id picks the action:
     * 1 to 3 set a system sound, 4 shares, 6 shows track info, 11 and 12 download to the cache (11
     * plays afterwards), 13 cancels a download, 14 and 15 play, 16 pauses, 17 stops, 18 rewinds
     * and 19 deletes the cached file. Known groups return true even when their checks skip the
     * action.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item)
    {
        final int itemId = item.getItemId();
        // An item id of -1 carries no row, so the base class handles it.
        if (itemId == -1)
        {
            return super.onContextItemSelected(item);
        }

        final int group = item.getGroupId();
        switch (group)
        {
            case 1:
                // Each sound type first needs permission to write system settings; without it the
                // request is parked and the user goes through requestSettingsPermission. The group
                // number is passed on as the type (1, 2 or 3) and the item id as the row.
                if (this.ringtoneMenuEnabled)
                {
                    if (this.canWriteSettings())
                    {
                        this.setRingtoneWithPermission(1, itemId);
                    }
                    else
                    {
                        this.requestSettingsPermission(1, itemId);
                    }
                }
                break;
            case 2:
                if (this.notificationMenuEnabled)
                {
                    if (this.canWriteSettings())
                    {
                        this.setRingtoneWithPermission(2, itemId);
                    }
                    else
                    {
                        this.requestSettingsPermission(2, itemId);
                    }
                }
                break;
            case 3:
                if (this.alarmMenuEnabled)
                {
                    if (this.canWriteSettings())
                    {
                        this.setRingtoneWithPermission(3, itemId);
                    }
                    else
                    {
                        this.requestSettingsPermission(3, itemId);
                    }
                }
                break;
            case 4:
                // Share builds a plain-text SEND intent from the row's item, falling back to the
                // listening_to text with the app name when formatNowPlaying yields nothing; a
                // missing playlist or item shows a toast and no activity starts.
                if (this.shareMenuEnabled)
                {
                    Intent intent = null;
                    if (this.playlist != null)
                    {
                        final AudioItem audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null)
                        {
                            String text = formatNowPlaying(audioItem);
                            if (text.length() == 0)
                            {
                                text = this.getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));
                            }
                            (intent = new Intent("android.intent.action.SEND")).setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", text);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null)
                    {
                        this.startActivity(intent);
                    }
                }
                break;
            // Track info stores the row's item in pendingItem and opens progress dialog 3;
            // onPrepareDialog then starts the fetch for that item.
            case 6:
                if (this.playlist != null)
                {
                    final AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null)
                    {
                        audioItem.type.isLiveStream();
                        Audio23677.this.pendingItem = audioItem;
                        this.showDialog(3);
                    }
                }
                break;
            case 11:
            {
                if (this.playlist != null)
                {
                    final AudioItem audioItem = this.playlist.getItem(itemId);
                    // Downloads apply only to items that report isDownloadable and are not live
                    // streams.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        // Both PendingIntents get their own request code from IdGenerator.next(),
                        // so they are registered as separate entries.
                        final int nextId = IdGenerator.next();
                        final Playlist playlist = this.playlist;
                        final String title = audioItem.title;
                        // The play intent targets AudioService directly with the row index, player
                        // type 0, the playlist id, the manager's action prefix and the title when
                        // it is not empty.
                        final Intent playTrackIntent = new Intent("com.mivorio.dev130378.app232694.audio.action.PLAY", null, this, AudioService.class);
                        playTrackIntent.putExtra("com.mivorio.dev130378.app232694.extra.TRACK_INDEX", itemId);
                        playTrackIntent.putExtra("com.mivorio.dev130378.app232694.extra.PLAYER_TYPE", 0);
                        if (playlist != null)
                        {
                            playTrackIntent.putExtra("com.mivorio.dev130378.app232694.extra.PLAYLIST_ID", playlist.id);
                        }
                        playTrackIntent.putExtra("com.mivorio.dev130378.app232694.extra.PLAYLIST_MANAGER_PREFIX", Audio23677_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                        {
                            playTrackIntent.putExtra("com.mivorio.dev130378.app232694.extra.TITLE", title);
                        }
                        // The play intent also carries a PendingIntent that starts the playlist
                        // manager's load of Audio23677_playlist.json.
                        final Intent loadPlaylistIntent = Audio23677_PlaylistManager.createLoadIntent(this, "Audio23677_playlist.json");
                        playTrackIntent.putExtra("com.mivorio.dev130378.app232694.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(),
                                    loadPlaylistIntent, 0));
                        final PendingIntent playTrackPendingIntent = PendingIntent.getService(this, nextId, playTrackIntent, 0);
                        if (playTrackPendingIntent != null)
                        {
                            // A bound cache service queues the download with the play
                            // PendingIntent; otherwise a DOWNLOAD intent with AUTOPLAY true and
                            // the same PendingIntent starts the cache service.
                            if (this.audioCacheService != null)
                            {
                                this.audioCacheService.queueDownload(audioItem.url, false, true, playTrackPendingIntent);
                            } else {
                                final Intent cacheDownloadIntent = new Intent("com.mivorio.dev130378.app232694.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                cacheDownloadIntent.putExtra("com.mivorio.dev130378.app232694.extra.FROM_URI", audioItem.url);
                                cacheDownloadIntent.putExtra("com.mivorio.dev130378.app232694.extra.AUTOPLAY", true);
                                cacheDownloadIntent.putExtra("com.mivorio.dev130378.app232694.extra.AUTOPLAY_INTENT", playTrackPendingIntent);
                                this.startService(cacheDownloadIntent);
                            }
                            this.getEventName();
                            this.getActivityTitleForAnalytics();
                            Analytics.trackEvent("Audio", "Play", "Audio23677");
                        }
                        else
                        {
                            // When no PendingIntent could be created the user sees an error toast
                            // and nothing is downloaded.
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                }
                break;
            }
            case 12:
            {
                if (this.playlist != null)
                {
                    final AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        // Plain download: a direct call when the cache service is bound, otherwise
                        // a DOWNLOAD intent with AUTOPLAY false.
                        if (this.audioCacheService != null)
                        {
                            this.audioCacheService.download(audioItem.url);
                        }
                        else
                        {
                            final Intent cacheDownloadIntent = new Intent("com.mivorio.dev130378.app232694.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            cacheDownloadIntent.putExtra("com.mivorio.dev130378.app232694.extra.FROM_URI", audioItem.url);
                            cacheDownloadIntent.putExtra("com.mivorio.dev130378.app232694.extra.AUTOPLAY", false);
                            this.startService(cacheDownloadIntent);
                        }
                    }
                }
                break;
            }
            case 13:
                // Cancelling needs the bound cache service; without it this group does nothing.
                if (this.playlist != null && this.audioCacheService != null)
                {
                    final AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null)
                    {
                        this.audioCacheService.cancelDownload(audioItem.url);
                    }
                }
                break;
            case 14:
            case 15:
                // Groups 14 and 15 both play the row as a tap on it would, including the Analytics
                // event.
                this.playTrack(itemId);
                this.getEventName();
                this.getActivityTitleForAnalytics();
                Analytics.trackEvent("Audio", "Play", "Audio23677");
                break;
            case 16:
                // Pause (16) and stop (17) act only when the service is playing this playlist and
                // the row is the current one, so they never touch another screen's playback.
                if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId))
                {
                    // Before pausing, the service's player type is set to 0 and auto-resume is
                    // turned off.
                    this.audioService.playerType = 0;
                    this.audioService.setAutoResume(false);
                    final Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
                break;
            case 17:
                if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId))
                {
                    this.audioService.playerType = 0;
                    this.audioService.setAutoResume(false);
                    final Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
                break;
            case 18:
                // Rewind: if the row is the current one on the service's list, the service seeks
                // to 0 and the cached position is reset too; any other row only has its cached
                // position reset, which needs the cache service. Rows are redrawn only when one of
                // these happened.
                if (this.audioService != null && this.playlist != null)
                {
                    boolean updateTrack = false;

                    if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId))
                    {
                        this.audioService.playerType = 0;
                        this.audioService.setAutoResume(false);
                        this.audioService.seekTo(0);
                        if (this.audioCacheService != null)
                        {
                            this.audioCacheService.setPlaybackPosition(this.playlist.getItemUri(itemId), 0);
                        }
                        updateTrack = true;
                    }
                    else if (this.audioCacheService != null)
                    {
                        this.audioCacheService.setPlaybackPosition(this.playlist.getItemUri(itemId), 0);
                        updateTrack = true;
                    }
                    if (updateTrack)
                    {
                        final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
            {
                // Delete: a direct call when the cache service is bound, otherwise a DELETE intent
                // carrying the item URL.
                if (this.playlist != null)
                {
                    final AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null)
                    {
                        if (this.audioCacheService != null)
                        {
                            this.audioCacheService.deleteItem(audioItem.url);
                        }
                        else
                        {
                            final Intent intent = new Intent("com.mivorio.dev130378.app232694.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev130378.app232694.extra.FROM_URI", audioItem.url);
                            this.startService(intent);
                        }
                    }
                }
                break;
            }
            default:
                // Unknown groups go to the base class.
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Sets up the controls and list, restores saved state, obtains the playlist either at once or
     * through the manager, then applies theme colors.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The local broadcast manager must exist before onStart registers the receivers.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);

        this.setToolbarTitle(R.string.Audio23677_activity_title);

        // The controls stub is filled with music_controls; setInflatedId(-1) leaves the inflated
        // root with the id it has in its own layout. If inflation returns null the stub is hidden.
        final ViewStub controlsView = (ViewStub) this.findViewById(R.id.music_controls);
        if (controlsView != null)
        {
            controlsView.setLayoutResource(R.layout.music_controls);
            controlsView.setInflatedId(-1);
            final View theInflatedView = controlsView.inflate();
            if (theInflatedView == null)
            {
                // failed to inflate
                controlsView.setVisibility(View.GONE);
            }
        }
        // Play and pause are kept in fields because updatePlayPauseButtons swaps their visibility;
        // the other buttons only need this listener.
        if (this.playButton == null)
        {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null)
        {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null)
        {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null)
        {
            this.pauseButton.setOnClickListener(this);
        }
        final ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }
        final ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            shuffleButton.setOnClickListener(this);
        }
        final ImageButton repeatButton = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            repeatButton.setOnClickListener(this);
        }
        // The recycler view is used without a null check; setHasFixedSize(true) tells RecyclerView
        // that adapter changes do not alter its own size.
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.accentColor == -1)
        {
            this.accentColor = AppUtils.getAccentColor(this);
        }
        Playlist playlist = null;
        // Local flag that is also set when a track-info fetch was pending, so a restored activity
        // loads an expandable playlist with max age 0.
        boolean showingTrackInfo = false;
        if (savedInstanceState != null)
        {
            // Every key read here must match the one written in onSaveInstanceState.
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = this.showingTrackInfo;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null)
            {
                showingTrackInfo = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null)
            {
                // Restored title text is shown at once, before the service connects.
                this.setTrackTitle(this.statusText);
            }
            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        final Intent intent = this.getIntent();
        // Launch extras are read only on a fresh start, so a rotation does not trigger auto-play
        // again.
        if (intent != null && savedInstanceState == null)
        {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // autoPlayPending starts false here, so only autoPlayTrack can request playback from this
        // launch.
        Audio23677.this.autoPlayPending = false;
        // When the manager is not already loading or expanding, this activity decides how to
        // obtain the playlist; otherwise it waits for the manager's broadcast and only refreshes
        // its flags and the refresh animation.
        if (!Audio23677_PlaylistManager.isLoadingOrExpanding(this))
        {
            // Expandable lists are requested from the manager with max age 0 when track info was
            // showing or pending, and 86400000 ms otherwise; the result arrives through
            // PlaylistManagerReceiver.
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio23677_track_types, R.array.Audio23677_track_files);
            if (this.playlistExpandable)
            {
                this.needRefreshAction = true;
                this.loadPlaylist(this.showingTrackInfo || showingTrackInfo ? 0L : 86400000L);
            }
            else
            {
                // Non-expandable lists are built synchronously from the four resource arrays, with
                // the stored shuffle and repeat modes and the class name as id, then shown at once
                // through updateList.
                final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.name = "Audio23677/playlist_232694_130378_23677";
                final Playlist.PlaylistExpander tracks = playlistExpander.loadTracks(this, R.array.Audio23677_track_files, R.array.Audio23677_track_titles, R.array.Audio23677_track_descriptions, R.array.Audio23677_track_types);
                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                tracks.playOrder = this.getShuffleMode();
                tracks.repeatMode = this.getRepeatMode();
                tracks.id = this.getClass().getName();
                playlist = tracks.build();
                Audio23677.this.playlist = playlist;
                this.updateList();
            }
        }
        else
        {
            // On a fresh start the refresh action follows whether the list is expandable; after a
            // restore the saved values are kept.
            if (savedInstanceState == null)
            {
                final boolean expandable = Playlist.isExpandable(this, R.array.Audio23677_track_types, R.array.Audio23677_track_files);
                this.playlistExpandable = expandable;
                this.needRefreshAction = expandable;
            }
            // An expansion already running gets its refresh animation back, or deferred until the
            // options menu exists.
            if (Audio23677_PlaylistManager.isExpanding(this))
            {
                this.startRefreshAnimation();
            }
        }
        // While this activity is in front, hardware volume keys adjust stream 3.
        this.setVolumeControlStream(3);
        AdHelper.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        // Rotation is recorded only when a default display is returned.
        final Display defaultDisplay = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null)
        {
            this.lastRotation = defaultDisplay.getRotation();
        }
        // -1 makes applyThemeColors read colors from the toolbar theme; onToolbarSwatchReady
        // repeats the call later with a real color.
        this.applyThemeColors(-1);
    }

    /**
     * Creates the managed dialogs: 2 shows track details and 3 is the progress dialog while they
     * load. Their contents are filled each time they are shown, in onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(final int id)
    {
        switch (id)
        {
            case 2:
            {
                // The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach
                // its fields.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(final DialogInterface dialog, final int which)
                    {
                        // Closing the dialog by OK or by cancel clears the flag so the dialog is
                        // not restored after recreation.
                        Audio23677.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(final DialogInterface dialog)
                    {
                        Audio23677.this.showingTrackInfo = false;
                    }
                }).create();
            }
            case 3:
            {
                final ProgressDialog pg = new ProgressDialog(this);
                pg.setMessage(this.getString(R.string.getting_track_info));
                pg.setIndeterminate(true);
                pg.setOnCancelListener((DialogInterface.OnCancelListener) new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(final DialogInterface dialog)
                    {
                        // Cancelling the progress dialog stops a running fetch, drops pendingItem
                        // and removes dialog 3 so the next request builds it afresh; with no task
                        // running nothing is cleared.
                        if (Audio23677.this.currentTask != null)
                        {
                            Audio23677.this.currentTask.cancel(true);
                            Audio23677.this.currentTask = null;
                            Audio23677.this.pendingItem = null;
                            Audio23677.this.removeDialog(3);
                        }
                    }
                });
                return (Dialog) pg;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Inflates the options menu. Share is kept as an action only when shareActionEnabled; refresh
     * is kept only when needRefreshAction, and then refreshItem is captured so a deferred refresh
     * animation can start now.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu)
    {
        final MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareActionEnabled)
        {
            final MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(2);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(2);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction)
        {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady)
            {
                this.startRefreshAnimation();
            }
        }
        else
        {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The result comes from the base class's three-argument overload.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        // The content ad is reloaded into the same container after the base class's delayed-ad
        // handling.
        AdHelper.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running metadata task and drops pendingItem and the service reference, so a later
     * callback finds no pending item.
     */
    @Override
    protected void onDestroy()
    {
        if (currentTask != null)
        {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Options menu. Refresh saves the scroll state and requests a new expansion; share builds text
     * from the service or the list; the repeat items need a playlist. The shuffle items leave
     * processed false, so they also reach the base class, as does every item not handled here.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item)
    {
        boolean processed = false;
        switch (item.getItemId())
        {
            case R.id.refresh:
                this.savePlaylistState();
                this.expandPlaylist();
                this.getEventName();
                this.getActivityTitleForAnalytics();
                Analytics.trackEvent("Audio", "Refresh", "Audio23677");
                Analytics.logAction("Audio", "Refresh", null);
                processed = true;
                break;
            case R.id.share:
            {
                String collectionName = "";
                // Service text is preferred when the service has a track; the no_track placeholder
                // is never shared as a title.
                if (this.audioService != null && this.audioService.hasTrack())
                {
                    final String songTitle = this.audioService.getNowPlayingText();
                    if (songTitle != null && songTitle.length() > 0 && !songTitle.equals(this.getString(R.string.no_track)))
                    {
                        collectionName = this.getString(R.string.listening_to, songTitle);
                    }
                    final AudioItem currentItem = this.audioService.getCurrentItem();
                    // A web URL is appended after a space. Example: text T and URL U give "T U";
                    // with no text, just "U".
                    if (currentItem != null && currentItem.isWebUrl())
                    {
                        String string = collectionName;
                        if (collectionName.length() > 0)
                        {
                            string = collectionName + " ";
                        }
                        collectionName = string + currentItem.url;
                    }
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1)
                {
                    // Without a track in the service, the list's current row is formatted instead,
                    // if there is one.
                    collectionName = formatNowPlaying(this.playlist.getCurrentItem());
                }
                String text;
                // Empty text falls back to the listening_to string with the app name.
                if ((text = collectionName).length() == 0)
                {
                    text = this.getString(R.string.listening_to, AppUtils.getAppName(this, this.accentColor));
                }
                final Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", text);
                this.startActivity(shareIntent);
                processed = true;
                break;
            }
            case R.id.stop:
                if (this.audioService != null)
                {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                processed = true;
                break;
            case R.id.goto_current_track:
                // Always answers with a toast, whatever the playback state.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                processed = true;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null)
                {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    processed = true;
                    break;
                }
                processed = false;
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null)
                {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    processed = true;
                    break;
                }
                processed = false;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null)
                {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    processed = true;
                    break;
                }
                processed = false;
                break;
            case R.id.shuffle_mode_on:
                this.setShuffleMode(PlayOrder.SHUFFLE, null);
                processed = false;
                break;
            case R.id.shuffle_mode_off:
                this.setShuffleMode(PlayOrder.SEQUENTIAL, null);
                processed = false;
                break;
        }
        if (!processed && super.onOptionsItemSelected(item))
        {
            processed = true;
        }
        return processed;
    }

    /**
     * Stores the visible row and track state in preferences so updateList can scroll back later.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        this.savePlaylistState();
        this.retainingInstance = false;
    }

    /**
     * Refills managed dialogs before each display. For 2 it copies the trackInfo* fields into the
     * view; for 3 it starts the fetch for pendingItem, choosing a stream stats fetch, an asset
     * reader or a file reader.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == 2)
        {
            // Nothing is filled while the flag is off or before the view was inflated.
            if (!this.showingTrackInfo || this.trackInfoView == null)
            {
                return;
            }

            final TextView titleTextView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
            if (titleTextView != null)
            {
                // A null or empty title shows track_has_no_title instead.
                titleTextView.setText((this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
            }

            // Show or hide artist
            final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
            final View artistIcon = this.trackInfoView.findViewById(R.id.artist_line);
            final TextView artistTextView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);

            // Each field group (heading, line and text) is shown together only when its string is
            // non-empty and hidden together otherwise; the album, year, trackInfoShoutcast and
            // description groups below follow the same rule.
            if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0)
            {
                if (artistHeading != null)
                {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistIcon != null)
                {
                    artistIcon.setVisibility(View.VISIBLE);
                }

                if (artistTextView != null)
                {
                    artistTextView.setText(this.trackInfoArtist);
                    artistTextView.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (artistHeading != null)
                {
                    artistHeading.setVisibility(View.GONE);
                }
                if (artistIcon != null)
                {
                    artistIcon.setVisibility(View.GONE);
                }

                if (artistTextView != null)
                {
                    artistTextView.setVisibility(View.GONE);
                }
            }

            // Show or hide album
            final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
            final View albumIcon = this.trackInfoView.findViewById(R.id.album_line);
            final TextView albumTextView = (TextView) this.trackInfoView.findViewById(R.id.album_text);

            if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0)
            {
                if (albumHeading != null)
                {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumIcon != null)
                {
                    albumIcon.setVisibility(View.VISIBLE);
                }
                if (albumTextView != null)
                {
                    albumTextView.setText(this.trackInfoAlbum);
                    albumTextView.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (albumHeading != null)
                {
                    albumHeading.setVisibility(View.GONE);
                }
                if (albumIcon != null)
                {
                    albumIcon.setVisibility(View.GONE);
                }
                if (albumTextView != null)
                {
                    albumTextView.setVisibility(View.GONE);
                }
            }

            // Show or hide year
            final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
            final View yearIcon = this.trackInfoView.findViewById(R.id.year_line);
            final TextView yearTextView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
            if (this.trackInfoYear != null && this.trackInfoYear.length() > 0)
            {
                if (yearHeading != null)
                {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearIcon != null)
                {
                    yearIcon.setVisibility(View.VISIBLE);
                }
                if (yearTextView != null)
                {
                    yearTextView.setText(this.trackInfoYear);
                    yearTextView.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (yearHeading != null)
                {
                    yearHeading.setVisibility(View.GONE);
                }
                if (yearIcon != null)
                {
                    yearIcon.setVisibility(View.GONE);
                }
                if (yearTextView != null)
                {
                    yearTextView.setVisibility(View.GONE);
                }
            }
            // Show or hide Shoutcast
            final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            final View shoutcastIcon = this.trackInfoView.findViewById(R.id.shoutcast_line);
            final TextView shoutcastTextView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
            if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0)
            {
                if (shoutcastHeading != null)
                {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastIcon != null)
                {
                    shoutcastIcon.setVisibility(View.VISIBLE);
                }
                if (shoutcastTextView != null)
                {
                    shoutcastTextView.setText(this.trackInfoShoutcast);
                    shoutcastTextView.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (shoutcastHeading != null)
                {
                    shoutcastHeading.setVisibility(View.GONE);
                }
                if (shoutcastIcon != null)
                {
                    shoutcastIcon.setVisibility(View.GONE);
                }
                if (shoutcastTextView != null)
                {
                    shoutcastTextView.setVisibility(View.GONE);
                }
            }
            // Show or hide description
            final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
            final View descriptionIcon = this.trackInfoView.findViewById(R.id.description_line);
            final TextView descriptionTextView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
            if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0)
            {
                if (descriptionHeading != null)
                {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionIcon != null)
                {
                    descriptionIcon.setVisibility(View.VISIBLE);
                }
                if (descriptionTextView != null)
                {
                    descriptionTextView.setText(this.trackInfoDescription);
                    descriptionTextView.setVisibility(View.VISIBLE);
                    // The scroll restore is posted so it runs after the view has been laid out
                    // with the new description text.
                    final ScrollView scroll = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                    if (scroll != null)
                    {
                        scroll.post(new Runnable()
                        {
                            @Override
                            public final void run()
                            {
                                scroll.scrollTo(0, Audio23677.this.trackInfoScrollY);
                            }
                        });
                    }
                }
            }
            else
            {
                if (descriptionHeading != null)
                {
                    descriptionHeading.setVisibility(View.GONE);
                }
                if (descriptionIcon != null)
                {
                    descriptionIcon.setVisibility(View.GONE);
                }
                if (descriptionTextView != null)
                {
                    descriptionTextView.setVisibility(View.GONE);
                }
            }
        }
        else if (id == 3)
        {
            // Dialog 3 starts the fetch for the item chosen from the context menu.
            final AudioItem item = Audio23677.this.pendingItem;
            if (item != null)
            {
                // For live streams, a URL not recorded in lastBadHtml is fetched; a URL that
                // failed last skips the fetch and shows the item with empty stats at once.
                if (item.type.isLiveStream())
                {
                    if (isNewHtml(item.url))
                    {
                        Audio23677.this.pendingItem = item;
                        final MetadataCallback callback = new MetadataCallback()
                        {
                            @Override
                            public final void onStatsDownloaded(ListenerStats stats)
                            {
                                // A success clears lastBadHtml, so a stream that failed before is
                                // queried again later; the empty stats after a failure keep it.
                                Audio23677.this.currentTask = null;
                                // Any result other than the ListenerStats.empty() instance clears
                                // lastBadHtml; showTrackInfo then renders whatever arrived.
                                if (stats != ListenerStats.empty())
                                {
                                    Audio23677.this.lastBadHtml = null;
                                }
                                showTrackInfo(item, stats);
                            }

                            @Override
                            public final void onMetadataLoaded(TrackMetadata metadata)
                            {
                            }

                            /** The alert is followed by the info dialog, as onStatsDownloaded gets the empty stats next. */
                            @Override
                            public final void onError(String url, int code)
                            {
                                Audio23677.this.currentTask = null;
                                Audio23677.this.pendingItem = null;
                                // Only the first failing URL is recorded, and it stays until a
                                // later non-empty result clears it.
                                if (Audio23677.this.lastBadHtml == null)
                                {
                                    Audio23677.this.lastBadHtml = item.url;
                                }
                                if (Audio23677.this.handler != null)
                                {
                                    // The alert replaces the progress dialog on the handler's
                                    // thread.
                                    handler.post(new Runnable()
                                    {
                                        @Override
                                        public final void run()
                                        {
                                            Audio23677.this.removeDialog(3);
                                            AlertDialog.Builder builder = new AlertDialog.Builder(Audio23677.this);
                                            builder.setTitle(R.string.could_not_get_track_info).setMessage(R.string.could_not_load_stream_information_verify_listen7_html_for_shoutcast_streams);
                                            builder.setPositiveButton(android.R.string.ok, null);
                                            builder.show();
                                        }
                                    });
                                }
                                Analytics.logAction("Audio", "Show Track Info", "Error (7.html invalid)");
                            }
                        };
                        // The task is remembered so cancelling dialog 3 or destroying the activity
                        // can stop it.
                        final MetadataFetchTask task = new MetadataFetchTask(callback);
                        this.currentTask = task;
                        task.execute(new String[] { item.url });

                    }
                    else
                    {
                        showTrackInfo(item, ListenerStats.empty());
                    }
                }
                else
                {
                    // For files and assets only onMetadataLoaded acts; a null result is routed to
                    // onNoTags.
                    Audio23677.this.pendingItem = item;
                    final MetadataCallback callback = new MetadataCallback()
                    {
                        @Override
                        public final void onStatsDownloaded(ListenerStats stats)
                        {
                        }

                        @Override
                        public final void onError(String url, int code)
                        {
                        }

                        @Override
                        public final void onMetadataLoaded(final TrackMetadata info)
                        {
                            if (info == null)
                            {
                                onNoTags();
                                return;
                            }
                            // Fetch state is cleared before posting, so a new request can start
                            // even before the dialog update runs.
                            Audio23677.this.currentTask = null;
                            Audio23677.this.pendingItem = null;
                            if (Audio23677.this.handler != null)
                            {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run()
                                    {
                                        Audio23677.this.removeDialog(3);
                                        // Null or empty tags become "" so onPrepareDialog hides
                                        // those rows; the description comes from the playlist
                                        // item, not the tags, and the stream stats field is
                                        // blanked.
                                        Audio23677.this.trackInfoTitle = info.title != null ? info.title : "";
                                        final String artist = info.artist;
                                        final String album = info.album;
                                        final String year = info.year;
                                        final String description = item.description;
                                        Audio23677.this.trackInfoArtist = (artist != null && artist.length() > 0) ? artist : "";
                                        Audio23677.this.trackInfoAlbum = (album != null && album.length() > 0) ? album : "";
                                        Audio23677.this.trackInfoYear = (year != null && year.length() > 0) ? year : "";
                                        Audio23677.this.trackInfoShoutcast = "";
                                        Audio23677.this.trackInfoDescription = (description != null && description.length() > 0)
                                                ? description : "";
                                        Audio23677.this.showingTrackInfo = true;
                                        Audio23677.this.showDialog(2);
                                        Analytics.logAction("Audio", "Show Track Info", "Success");
                                    }
                                });
                            }
                        }

                        // Fallback when no tags were read: the dialog shows the item's own title
                        // and description with every other field empty.
                        final void onNoTags()
                        {
                            Audio23677.this.currentTask = null;
                            Audio23677.this.pendingItem = null;
                            if (Audio23677.this.handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public final void run()
                                    {
                                        Audio23677.this.showingTrackInfo = true;
                                        Audio23677.this.removeDialog(3);
                                        Audio23677.this.trackInfoTitle = item.title != null ? item.title : "";
                                        Audio23677.this.trackInfoArtist = "";
                                        Audio23677.this.trackInfoAlbum = "";
                                        Audio23677.this.trackInfoYear = "";
                                        Audio23677.this.trackInfoDescription = item.description != null ? item.description : "";
                                        Audio23677.this.showingTrackInfo = true;
                                        Audio23677.this.showDialog(2);
                                        Analytics.logAction("Audio", "Show Track Info", "Some Failures");
                                    }
                                });
                            }
                        }
                    };
                    // Assets are opened through the AssetManager, under the playlist's folder when
                    // one is set. Example: folder "music" and url "a.mp3" open "music/a.mp3"; a
                    // null or empty folder opens "a.mp3".
                    if (item.isAsset())
                    {
                        final AssetInfoTask task = new AssetInfoTask(callback);
                        this.currentTask = task;
                        try
                        {
                            final String url = item.url;
                            final String folder = (this.playlist != null) ? this.playlist.folder : null;
                            String assetName;
                            if (folder != null && !"".equals(folder))
                            {
                                assetName = folder + "/" + url;
                            }
                            else
                            {
                                assetName = url;
                            }
                            final AssetFileDescriptor descriptor = this.getAssets().openFd(assetName);
                            task.execute(new AssetFileDescriptor[] { descriptor });
                        }
                        catch (IOException e)
                        {
                            // If the asset cannot be opened, fetch state is cleared and an alert
                            // naming the URL replaces the progress dialog.
                            e.printStackTrace();

                            this.currentTask = null;
                            this.pendingItem = null;
                            if (this.handler != null)
                            {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run()
                                    {
                                        removeDialog(3);
                                        AlertDialog.Builder builder = new AlertDialog.Builder(Audio23677.this);
                                        builder.setTitle(R.string.could_not_get_track_info).setMessage(
                                                getString(R.string.error_could_not_get_audio_information, item.url));
                                        builder.setPositiveButton(android.R.string.ok, null);
                                        builder.show();
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        // Any other item is read by FileInfoTask from its URL.
                        final FileInfoTask task = new FileInfoTask(callback);
                        this.currentTask = task;
                        task.execute(new String[] { item.url });
                    }
                }
            }
            else
            {
                // Dialog 3 prepared with no pending item shows an error alert instead of fetching.
                if (Audio23677.this.handler != null)
                {
                    handler.post(new Runnable()
                    {
                        @Override
                        public final void run()
                        {
                            Audio23677.this.removeDialog(3);
                            AlertDialog.Builder builder = new AlertDialog.Builder(Audio23677.this);
                            builder.setTitle(R.string.could_not_get_track_info).setMessage(
                                    R.string.error_could_not_get_selected_item);
                            builder.setPositiveButton(android.R.string.ok, null);
                            builder.show();
                        }
                    });
                }
                Analytics.logAction("Audio", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    /**
     * Checks the submenu entries that match the stored modes before the menu shows. Example: a
     * stored REPEAT_MODE of "ALL_TRACKS" checks repeat_mode_all, while OFF and any other value
     * check repeat_mode_off.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu)
    {
        final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null)
        {
            final SubMenu shuffleMenu = shuffleItem.getSubMenu();
            MenuItem item = null;
            if (shuffleMenu != null)
            {
                int itemId = 0;
                if (this.getShuffleMode() == PlayOrder.SEQUENTIAL)
                {
                    itemId = R.id.shuffle_mode_off;
                }
                else
                {
                    itemId = R.id.shuffle_mode_on;
                }
                item = shuffleMenu.findItem(itemId);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }
        final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null)
        {
            final SubMenu repeatMenu = repeatItem.getSubMenu();
            MenuItem item = null;
            if (repeatMenu != null)
            {
                int itemId = 0;
                final Playlist.RepeatMode repeatMode = this.getRepeatMode();
                switch (repeatMode)
                {
                    default:
                        itemId = R.id.repeat_mode_off;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                }
                item = repeatMenu.findItem(itemId);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Storage permission answers arrive with the context-menu group as request code: 1 sets a
     * ringtone (type 1), 2 a notification sound (type 2) and 3 an alarm sound (type 4), each for
     * the parked row. The parked state is cleared afterwards whatever the outcome, even for codes
     * passed to super.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    this.setRingtoneOfType(this.pendingRequestGroup, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    this.setRingtoneOfType(this.pendingRequestGroup, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    this.setRingtoneOfType(this.pendingRequestGroup, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.resetPendingRequestCode();
    }

    @Override
    protected void onRestart()
    {
        // For expandable lists only, after returning from the stopped state: ads are refreshed, a
        // stored EXPANDED status triggers a fresh expansion, and SAVED reloads the saved file with
        // max age 86400000 ms; other statuses do nothing.
        super.onRestart();

        if (this.playlistExpandable)
        {
            AdHelper.refresh();
            final PlaylistStatus status = Audio23677_PlaylistManager.getStoredStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                this.expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                this.loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // The flag is set before the base class builds the retained object.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes every key onCreate reads. The scroll offset is written only while the info dialog is
     * showing and its scroll view exists, so otherwise onCreate restores it as 0.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (Audio23677.this.pendingItem != null)
        {
            outState.putParcelable("GettingTrackInfo", Audio23677.this.pendingItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null)
        {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Reads the player preference, binds AudioService unless a bind exists or is pending, and
     * registers receivers for service state, ringtone results and manager events; onStop undoes
     * all three. The final updatePlayerUi refreshes controls with whatever service reference is
     * held.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerPreference(this);
        if (!this.serviceBound && !this.serviceBinding)
        {
            this.serviceBinding = true;
            Intent serviceIntent = new Intent("com.mivorio.dev130378.app232694.audio.action.START", null, this, AudioService.class);
            // The bind intent carries the START action and player type 0; BIND_AUTO_CREATE creates
            // the service if it is not running.
            serviceIntent.putExtra("com.mivorio.dev130378.app232694.extra.PLAYER_TYPE", 0);
            // Bind to the service
            this.bindService(serviceIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }

        // listen for broadcasts from the audio service
        if (this.audioServiceReceiver == null)
        {
            // setup an intent for the broadcast filter
            final IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app232694.broadcast.STATE_CHANGED");
            // The service receiver listens for state, now-playing text, position, track and error
            // broadcasts.
            filter.addAction("com.mivorio.dev130378.app232694.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev130378.app232694.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev130378.app232694.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev130378.app232694.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");

            // setup the audio service receiver
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null)
            {
                this.broadcastManager.registerReceiver((BroadcastReceiver) this.audioServiceReceiver, filter);
            }
        }
        if (this.ringtoneReceiver == null)
        {
            // setup an intent for the broadcast filter
            final IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app232694.SetRingtoneService.RINGTONE_SET");
            // The ringtone receiver listens for SetRingtoneService's success and error broadcasts.
            filter.addAction("com.mivorio.dev130378.app232694.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");

            // setup the ringtone receiver
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null)
            {
                this.broadcastManager.registerReceiver((BroadcastReceiver) this.ringtoneReceiver, filter);
            }
        }
        if (this.playlistManagerReceiver == null)
        {
            // setup an intent for the broadcast filter
            final IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app232694.Audio23677.PlaylistManager.broadcast.PLAYLIST_LOADED");
            // The manager receiver listens for loaded, not-loaded, saved, expanded and error
            // broadcasts for this playlist.
            filter.addAction("com.mivorio.dev130378.app232694.Audio23677.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev130378.app232694.Audio23677.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev130378.app232694.Audio23677.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev130378.app232694.Audio23677.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");

            // setup the playlist manager receiver
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null)
            {
                this.broadcastManager.registerReceiver((BroadcastReceiver) this.playlistManagerReceiver, filter);
            }
        }
        this.updatePlayerUi();
    }

    /**
     * Saves an expandable list unless the manager is already saving or expanding, cancels the sync
     * task, unbinds, unregisters every receiver, and drops the cached title and seek bar views so
     * they are looked up again after the next start.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        if (this.playlistExpandable && !Audio23677_PlaylistManager.isSavingOrExpanding(this))
        {
            this.savePlaylist();
        }
        if (this.syncTask != null)
        {
            this.syncTask.cancel(true);
            this.syncTask = null;
        }
        // serviceBinding is reset only when a bind had completed; a bind still pending keeps it
        // true.
        if (this.serviceBound)
        {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        // stop listening for audio changes
        if (this.audioServiceReceiver != null)
        {
            this.broadcastManager.unregisterReceiver((BroadcastReceiver) this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null)
        {
            this.broadcastManager.unregisterReceiver((BroadcastReceiver) this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null)
        {
            this.broadcastManager.unregisterReceiver((BroadcastReceiver) this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        this.titleView = null;
        this.seekBar = null;
        // Also clears any deferred refresh animation request.
        this.stopRefreshAnimation();
    }

    /**
     * A toolbarColor of -1 leaves the controls background as it is; the accent is applied either
     * way. The controls container is found as a LinearLayout by R.id.music_controls.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int accentColor)
    {
        if (toolbarColor != -1)
        {
            this.toolbarColor = toolbarColor;
            final LinearLayout controlsView = (LinearLayout) this.findViewById(R.id.music_controls);
            if (controlsView != null)
            {
                controlsView.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyThemeColors(accentColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        // The screen layout is audio_main.
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Renders a stream result: clears the fetch state, then on the handler swaps dialog 3 for
     * dialog 2. Empty stats show only the item title; otherwise trackInfoShoutcast lists status,
     * current and unique listeners, peak, maximum and bitrate, one per line.
     */
    private void showTrackInfo(final AudioItem item, final ListenerStats stats)
    {
        currentTask = null;
        pendingItem = null;
        if (handler != null)
        {
            handler.post(new Runnable() {
                @Override
                public final void run()
                {
                    Audio23677.this.removeDialog(3);
                    String shoutcast = "";
                    if (stats == null || stats == ListenerStats.empty())
                    {
                        Audio23677.this.trackInfoTitle = item.title;
                    }
                    else
                    {
                        String newline = System.getProperty("line.separator");
                        Audio23677.this.trackInfoTitle = item.title;
                        if (stats.getSongTitle().length() > 0)
                        {
                            // Example: title "Radio" and song "Tune" give "Radio", two line
                            // separators, then "Tune"; an empty song title leaves just "Radio".
                            Audio23677.this.trackInfoTitle = Audio23677.this.trackInfoTitle + newline + newline + stats.getSongTitle();
                        }
                        shoutcast = getString(stats.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline  + getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners) + newline + getString(R.string.metadata_peak_listeners, stats.peakListeners) + newline + getString(R.string.metadata_max_listeners, stats.maxListeners) + newline + getString(R.string.metadata_bitrate, stats.bitrate);
                    }
                    Audio23677.this.trackInfoShoutcast = shoutcast;
                    Audio23677.this.trackInfoArtist = "";
                    Audio23677.this.trackInfoAlbum = "";
                    Audio23677.this.trackInfoYear = "";
                    Audio23677.this.trackInfoDescription = item.description;
                    Audio23677.this.trackInfoScrollY = 0;
                    Audio23677.this.showingTrackInfo = true;
                    Audio23677.this.showDialog(2);
                    // Analytics records whether the URL differed from lastBadHtml at the moment
                    // the dialog was shown.
                    Analytics.logAction("Audio", "Show Track Info", isNewHtml(item.url) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * True for a non-null URL that differs from lastBadHtml; while lastBadHtml is null every
     * non-null URL counts as new.
     */
    private boolean isNewHtml(final String html)
    {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Parks the sound type and row, then asks for confirmation; OK opens the system screen for
     * writing settings for this package with request code 50, picked up in onActivityResult.
     * Negative, any other button and cancel drop the parked request.
     */
    private void requestSettingsPermission(final int type, int groupId)
    {
        this.pendingRequestCode = type;
        this.pendingRequestGroup = groupId;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
        {
            @Override
            public final void onClick(final DialogInterface dlg, final int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev130378.app232694"));
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        resetPendingRequestCode();
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        resetPendingRequestCode();
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
           @Override
           public final void onCancel(DialogInterface di)
           {
               resetPendingRequestCode();
           }
        });
    }

    private void resetPendingRequestCode()
    {
        // Both parked values return to -1 together.
        this.pendingRequestCode = -1;
        this.pendingRequestGroup = -1;
    }

    /**
     * One click listener serves both buttons and tells them apart by its which argument.
     */
    private void showConfirmDialog(final String text, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener)
    {
        final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(text).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Settings.System.canWrite exists from API 23; below that this returns true without asking.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= 23)
        {
            if (Settings.System.canWrite(this))
            {
                return true;
            }
            else
            {
                return false;
            }
        }
        else
        {
            return true;
        }
    }

    /**
     * Second stage after write-settings access: parks the request, then needs
     * WRITE_EXTERNAL_STORAGE. Without it, a rationale dialog or a direct request runs and
     * onRequestPermissionsResult finishes; with it, the group maps to a sound type at once (1 to
     * 1, 2 to 2, 3 to 4) and the parked state is cleared.
     */
    private void setRingtoneWithPermission(final int type, final int groupId)
    {
        this.pendingRequestCode = type;
        this.pendingRequestGroup = groupId;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
            {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dlg, final int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingRequestCode holds the same value as type, so both request
                                // paths use the group as request code.
                                ActivityCompat.requestPermissions(Audio23677.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Audio23677.this.pendingRequestCode);
                                return;
                            default:
                                Audio23677.this.resetPendingRequestCode();
                                return;
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio23677.this.resetPendingRequestCode();
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog)
                    {
                        resetPendingRequestCode();
                    }
                });
                return;
            }
            // Without a rationale to show, the request goes straight to the system with the group
            // as request code.
            ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, type);
            return;
        }
        // Example: type 3 from the alarm entry calls setRingtoneOfType(groupId, 4).
        switch (type)
        {
            case 1:
                this.setRingtoneOfType(groupId, 1);
                break;
            case 2:
                this.setRingtoneOfType(groupId, 2);
                break;
            case 3:
                this.setRingtoneOfType(groupId, 4);
                break;
        }
        this.resetPendingRequestCode();
    }

    /**
     * Maps the sound types used by setRingtoneOfType to display names; any value other than 1, 2
     * or 4 throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(final int type)
    {
        int strId = 0;
        switch (type) {
            case 1:
                strId = R.string.ringtone;
                break;
            case 2:
                strId = R.string.notification_sound;
                break;
            case 4:
                strId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(strId);
    }

    private boolean hasTelephony()
    {
        final TelephonyManager tm = (TelephonyManager) this.getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony; only PHONE_TYPE_NONE reports none.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Builds share text. With a title: the title alone, or the title followed by artist, album and
     * date in parentheses, comma-separated and skipping empty parts; web URLs follow after a
     * space. Without a title, the URL is used. The result is always wrapped in the listening_to
     * string. Example: title "Song", artist "Ann", date "1999", no album give "Song (Ann, 1999)".
     */
    private String formatNowPlaying(final AudioItem item)
    {
        String trackInfo = "";
        if (item != null)
        {
            final String title = item.title;
            if (title != null && title.length() > 0)
            {
                final String artist = item.artist;
                final String album = item.album;
                final String date = item.year;
                String attributes = "";
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasDate = date != null && date.length() > 0;

                if (hasArtist || hasAlbum || hasDate)
                {
                    String attribution = title + " (";
                    if (hasArtist)
                    {
                        attribution = attribution + artist;
                        if (hasAlbum)
                        {
                            attribution = attribution + ", " + album;
                        }
                        if (hasDate)
                        {
                            attribution = attribution + ", " + date;
                        }
                    }
                    else if (hasAlbum)
                    {
                        attribution = attribution + album;
                        if (hasDate)
                        {
                            attribution = attribution + ", " + date;
                        }
                    }
                    else if (hasDate)
                    {
                        attribution = attribution + date;
                    }
                    attributes = attribution + ")";
                }
                else
                {
                    attributes = title;
                }
                // Example: "Song (Ann)" for a web URL U becomes "Song (Ann) U".
                if (item.isWebUrl())
                {
                    String string;
                    if (attributes.length() > 0)
                    {
                        string = attributes + " ";
                    }
                    else
                    {
                        string = attributes;
                    }
                    attributes = string + item.url;
                }
                trackInfo = attributes;
            }
            else
            {
                final String url = item.url;
                if (url != null && url.length() > 0)
                {
                    trackInfo = item.url;
                }
            }
        }
        return this.getString(R.string.listening_to, trackInfo);
    }

    /**
     * Last checks before SetRingtoneService: external storage must report "mounted", the row must
     * be valid, live streams are refused, and type 1 needs telephony. Each refusal shows a toast;
     * results come back as RINGTONE_SET or ERROR broadcasts.
     */
    private void setRingtoneOfType(final int groupId, final int type)
    {
        if ("mounted".equals(Environment.getExternalStorageState()))
        {
            if (this.playlist != null)
            {
                AudioItem item = null;
                if (this.playlist.isValidIndex(groupId))
                {
                    item = this.playlist.getItem(groupId);
                }
                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        final String hint = this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(type));
                        Toast.makeText(this, hint, Toast.LENGTH_LONG).show();
                    }
                    else if (!this.hasTelephony() && type == 1)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // The service gets the item, the playlist folder needed to locate it and
                        // the sound type.
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev130378.app232694.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev130378.app232694.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.mivorio.dev130378.app232694.SetRingtoneService.RINGTONE_TYPE", type);
                        this.startService(intent);
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            final String hint = this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(type));
            Toast.makeText(this, hint, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Also records the text in statusText, which other code compares with the no_track string and
     * which is saved across recreation; the view is found lazily and skipped if absent.
     */
    private void setTrackTitle(final String title)
    {
        statusText = title;
        if (this.titleView == null)
        {
            this.titleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.titleView != null)
        {
            this.titleView.setText(title);
        }
    }

    /**
     * Found lazily and kept in the field; blinker and stopBlinking use the same field.
     */
    private void setCurrentTime(final String time)
    {
        if (this.currentTimeView == null)
        {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null)
        {
            this.currentTimeView.setText(time);
        }
    }

    private void setTotalTime(final String time)
    {
        if (this.totalTimeView == null)
        {
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null)
        {
            this.totalTimeView.setText(time);
        }
    }

    /**
     * Pause shows only when playing is true and the service plays this list; in every other case
     * play shows. Example: playing true on another screen's list still shows play.
     */
    private void updatePlayPauseButtons(final boolean playing)
    {
        final boolean showPlay = playing && this.isPlayingCurrentPlaylist();
        if (this.playButton == null)
        {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null)
        {
            if (showPlay)
            {
                this.playButton.setVisibility(View.GONE);
            }
            else
            {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null)
        {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null)
        {
            if (showPlay)
            {
                this.pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True when a service and a playlist exist and the service's list isSameAs this one; incoming
     * service broadcasts and the previous, next and seek actions are gated by it.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * ONE_TRACK uses the repeat-one drawable, while OFF and ALL_TRACKS share the plain one; OFF is
     * tinted with iconColor and the two active modes with highlightColor.
     */
    private void updateRepeatIcon(final Playlist.RepeatMode repeatMode)
    {
        final ImageView repeatButton = (ImageView) Audio23677.this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            Drawable drawable = null;
            int color = 0;
            switch (repeatMode)
            {
                case OFF:
                    drawable = this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    color = iconColor;
                    break;
                case ALL_TRACKS:
                    drawable = this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    repeatButton.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = highlightColor;
                    break;
                case ONE_TRACK:
                    drawable = this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
                    color = highlightColor;
                    break;
                default:
                    drawable = this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    repeatButton.setImageDrawable(drawable);
                    repeatButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatButton.setImageDrawable(drawable);
            repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * SEQUENTIAL sets the shuffle drawable tinted with iconColor; SHUFFLE keeps the current
     * drawable and tints it with highlightColor.
     */
    private void updateShuffleIcon(final Playlist.PlayOrder playOrder)
    {
        final ImageButton shuffleButton = (ImageButton) Audio23677.this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            int color = 0;
            switch (playOrder)
            {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = iconColor;
                    break;
                case SHUFFLE:
                    color = highlightColor;
                    break;
                default:
                    shuffleButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Pushes the mode to the service and the local playlist, updates the icon and stores the mode
     * name under "REPEAT_MODE"; commit writes synchronously, so the next getRepeatMode sees the
     * new value. A non-empty message is shown as a toast.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message)
    {
        if (this.audioService != null)
        {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null)
        {
            this.playlist.repeatMode = repeatMode;
        }
        this.updateRepeatIcon(repeatMode);
        final SharedPreferences pm = this.getPlayerPreferences();
        if (pm != null)
        {
            final SharedPreferences.Editor editor = pm.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
        {
            this.showToast(message);
        }
    }

    /**
     * Sets the order on the local list and reshuffles it when turning shuffle on, redrawing the
     * rows. The service's list gets the same order and is shuffled on its own only when there is
     * no local list or it does not match the local one. The name is stored under "PLAYLIST_MODE".
     */
    private void setShuffleMode(final PlayOrder playOrder, final String message)
    {
        if (this.playlist != null)
        {
            this.playlist.playOrder = playOrder;
            if (playOrder == PlayOrder.SHUFFLE)
            {
                this.playlist.shuffle();
                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
        Playlist serviceList = null;
        if (this.audioService != null)
        {
            serviceList = this.audioService.getPlaylist();
        }
        if (serviceList != null)
        {
            serviceList.playOrder = playOrder;
            if (playOrder == PlayOrder.SHUFFLE && (this.playlist == null || !serviceList.matches(this.playlist)))
            {
                serviceList.shuffle();
            }
        }
        this.updateShuffleIcon(playOrder);
        final SharedPreferences pm = this.getPlayerPreferences();
        if (pm != null)
        {
            final SharedPreferences.Editor editor = pm.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", playOrder.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
        {
            this.showToast(message);
        }
    }

    /**
     * Reads "PLAYLIST_MODE", defaulting to SEQUENTIAL; PlayOrder.valueOf throws
     * IllegalArgumentException for a stored name that is no constant. The playlist, service and
     * SEQUENTIAL fallbacks apply only when no preferences object is returned.
     */
    private PlayOrder getShuffleMode()
    {
        PlayOrder playOrder = null;
        final SharedPreferences pm = this.getPlayerPreferences();
        if (pm != null)
        {
            playOrder = PlayOrder.valueOf(pm.getString("PLAYLIST_MODE", PlayOrder.SEQUENTIAL.name()));
        }
        if (playOrder == null)
        {
            if (this.playlist != null)
            {
                playOrder = this.playlist.playOrder;
            }
            else if (this.audioService != null)
            {
                playOrder = this.audioService.getPlayOrder();
            }
            else
            {
                playOrder = PlayOrder.SEQUENTIAL;
            }
        }
        return playOrder;
    }

    /**
     * Same as getShuffleMode for "REPEAT_MODE", defaulting to OFF; an unknown stored name makes
     * RepeatMode.valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;
        final SharedPreferences pm = this.getPlayerPreferences();
        if (pm != null)
        {
            repeatMode = Playlist.RepeatMode.valueOf(pm.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null)
        {
            if (this.playlist != null)
            {
                repeatMode = this.playlist.repeatMode;
            }
            else if (this.audioService != null)
            {
                repeatMode = this.audioService.getRepeatMode();
            }
            else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Both mode keys live in this named private file, apart from the activity's own getPreferences
     * file that holds scroll and track state.
     */
    private SharedPreferences getPlayerPreferences()
    {
        return this.getSharedPreferences("com.mivorio.dev130378.app232694.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Sets the list's current index first, then looks the item up through the adapter; with no
     * adapter or item nothing reaches the service. With a service the list is handed over and a
     * PLAY intent carries the index; the same intent binds when no bind exists, otherwise the
     * controls are refreshed.
     */
    private void playTrack(final int index)
    {
        if (this.playlist != null)
        {
            this.playlist.setCurrentIndex(index);
        }
        AudioItem audioItem = null;
        final PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if (adapter != null)
        {
            audioItem = (AudioItem) adapter.getItem(index);
        }
        if (audioItem == null)
        {
            return;
        }
        if (this.audioService != null)
        {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 0;
            this.audioService.setAutoResume(false);

            final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev130378.app232694.extra.TRACK_INDEX", index);
            this.startService(intent);

            // The cached title view is dropped so the next title update finds it again.
            this.titleView = null;
            if (!this.serviceBound)
            {
                this.serviceBinding = true;
                this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                this.updatePlayerUi();
            }
        }
    }

    /**
     * Ignores null or empty messages; otherwise shows the text in the single reused toast.
     */
    private void showToast(final String message)
    {
        if (message != null && message.length() > 0)
        {
            if (this.toast == null)
            {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null)
            {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * With -1 the highlight comes from the toolbar theme's text color, if that attribute resolves;
     * any other value is used directly. iconColor is then a secondary color derived from it, or
     * the highlight itself when the theme does not resolve. Transport controls and labels use the
     * highlight, the shuffle and repeat indicators iconColor.
     */
    private void applyThemeColors(final int themeColor)
    {
        int toolbarTheme = 0;
        if (themeColor == -1)
        {
            toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
            {
                this.highlightColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        }
        else
        {
            this.highlightColor = themeColor;
        }

        this.iconColor = this.highlightColor;
        toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
        {
            this.iconColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.highlightColor);
        }
        final ImageView playButton = (ImageView) this.findViewById(R.id.play);
        if (playButton != null)
        {
            playButton.setColorFilter(this.highlightColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseButton = (ImageView) this.findViewById(R.id.pause);
        if (pauseButton != null)
        {
            pauseButton.setColorFilter(this.highlightColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView titleTextView = (TextView) this.findViewById(R.id.track_title);
        if (titleTextView != null)
        {
            titleTextView.setTextColor(this.highlightColor);
        }
        final TextView currentTimeLabelView = (TextView) this.findViewById(R.id.time_current);
        if (currentTimeLabelView != null)
        {
            currentTimeLabelView.setTextColor(this.highlightColor);
        }
        final ImageView prevButton = (ImageView) this.findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setColorFilter(this.highlightColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView nextButton = (ImageView) this.findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setColorFilter(this.highlightColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView shuffleButton = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            shuffleButton.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeatButton = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            repeatButton.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView totalTimeLabelView = (TextView) this.findViewById(R.id.time_total);
        if (totalTimeLabelView != null)
        {
            totalTimeLabelView.setTextColor(this.highlightColor);
        }
    }

    /**
     * Hands the given playlist to the audio service, carrying over the current track
     * and playback state from the service's playlist when they describe the same list.
     */
    private void syncServicePlaylist(final Playlist playlist)
    {
        // Acts only with both a service and a playlist; the service's current list is read before
        // it is replaced.
        if (this.audioService != null && playlist != null)
        {
            final Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                // Playlist.ensureLoadedStatic() runs before the comparisons below.
                Playlist.ensureLoadedStatic();
                // When the lists differ but match, the current track is carried over. The
                // service's own index is trusted only if it points at the item being played in the new list.
                // Otherwise the item is looked up in the new list, first as an item, then by URL.
                if (!servicePlaylist.matches(this.playlist))
                {
                    if (!servicePlaylist.isSameAs(playlist))
                    {
                        // A list that is not the same as the service's is left untouched here, and
                        // the service is not given it.
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // Example: the service index is 2 but item 2 of the new list is not the
                    // playing item, so the item is searched, then its URL; when both give -1 the
                    // new list's index stays as it was.
                    if (index == -1 || !AudioItem.areSame(playlist.getItem(index), this.audioService.getCurrentItem()))
                    {
                        final AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            index = playlist.indexOf(currentItem);
                            if (index == -1)
                            {
                                index = playlist.indexOf(currentItem.url);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    if (playlist.isValidIndex(index))
                    {
                        playlist.setCurrentIndex(index);
                    }
                }
                // Playback state is copied whenever the service held a list; after that the
                // service receives the given list with player type 0.
                playlist.playerState = this.audioService.getPlaybackState();
            }
            this.audioService.setPlaylist(playlist);
            this.audioService.playerType = 0;
        }
    }

    /**
     * Asks Audio23677_PlaylistManager to load Audio23677_playlist.json with maxAge in
     * milliseconds; the outcome arrives as a PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR
     * broadcast.
     */
    private void loadPlaylist(final long maxAge)
    {
        final String filename = "Audio23677_playlist.json";
        final Intent intent = new Intent("com.mivorio.dev130378.app232694.Audio23677.PlaylistManager.action.LOAD", null, this, Audio23677_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app232694.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev130378.app232694.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        this.startService(intent);
    }

    /**
     * The list itself is handed over through the manager's static setCurrentPlaylist before the
     * SAVE intent starts, because the intent carries only the file name.
     */
    private void savePlaylist()
    {
        final String filename = "Audio23677_playlist.json";
        final Intent intent = new Intent("com.mivorio.dev130378.app232694.Audio23677.PlaylistManager.action.SAVE", null, this, Audio23677_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app232694.PlaylistManager.extra.FILENAME", filename);
        Audio23677_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Builds an empty template with the fixed name, stored modes and class-name id, hands it to
     * the manager, and sends the four resource array ids and the file name with
     * SAVE_AFTER_EXPANDING true. The refresh animation starts now and stops on PLAYLIST_EXPANDED
     * or an ERROR_EXPANDING status.
     */
    private void expandPlaylist()
    {
        final Intent intent = new Intent("com.mivorio.dev130378.app232694.Audio23677.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio23677_PlaylistManager.class);
        final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.name = "Audio23677/playlist_232694_130378_23677";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.playOrder = this.getShuffleMode();
        playlistExpander.repeatMode = this.getRepeatMode();
        playlistExpander.id = this.getClass().getName();
        Audio23677_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.mivorio.dev130378.app232694.PlaylistManager.extra.FILES_RES_ID", R.array.Audio23677_track_files);
        intent.putExtra("com.mivorio.dev130378.app232694.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio23677_track_titles);
        intent.putExtra("com.mivorio.dev130378.app232694.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio23677_track_descriptions);
        intent.putExtra("com.mivorio.dev130378.app232694.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio23677_track_types);
        intent.putExtra("com.mivorio.dev130378.app232694.PlaylistManager.extra.FILENAME", "Audio23677_playlist.json");
        intent.putExtra("com.mivorio.dev130378.app232694.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);

        startRefreshAnimation();
    }

    /**
     * Stores the first fully visible row as "listIndex" (-1, when no row is fully visible, becomes
     * 0), plus the playlist's player state name and current index, in the activity's own
     * preferences.
     */
    private void savePlaylistState()
    {
        if (this.layoutManager != null)
        {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1)
            {
                listIndex = 0;
            }
            final SharedPreferences pm = this.getPreferences(Context.MODE_PRIVATE);
            if (pm != null)
            {
                final SharedPreferences.Editor editor = pm.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", listIndex);
                    if (this.playlist != null)
                    {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Creates the adapter once or repoints it at the current playlist, scrolls to the saved
     * "listIndex", then consumes any auto-play request. Playback starts only if the service is
     * stopped, or paused on another list; a request that does not start playback is still cleared.
     */
    private void updateList()
    {
        if (recyclerView == null)
        {
            return;
        }
        if (recyclerView.getAdapter() == null)
        {
            // set our adapter
            final PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio23677);
            recyclerView.setAdapter(adapter);
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }
        final SharedPreferences pm = this.getPreferences(Context.MODE_PRIVATE);
        if (pm != null)
        {
            int listIndex = pm.getInt("listIndex", 0);
            if (this.layoutManager != null)
            {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null)
        {
            // Without a service the auto-play request is kept for onServiceConnected.
            if (audioService == null)
            {
                return;
            }
            if (Audio23677.this.autoPlayTrack >= 0)
            {
                final boolean playlistMatch = playlist.isSameAs(audioService.getPlaylist());
                // Example: paused on this same list leaves playback alone; paused on another list
                // or stopped plays autoPlayTrack.
                if (audioService.isStopped() || (audioService.isPaused() && !playlistMatch))
                {
                    playTrack(Audio23677.this.autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            }
            else if (!Audio23677.this.autoPlayPending)
            {
                return;
            }
            else
            {
                final boolean playlistMatch = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistMatch))
                {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * With refreshItem the action view is expanded now and the deferred flag cleared; otherwise
     * startProgressWhenReady is set so onCreateOptionsMenu starts the animation.
     */
    private void startRefreshAnimation()
    {
        boolean startWhenReady = true;
        if (this.refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
            startWhenReady = false;
        }
        this.startProgressWhenReady = startWhenReady;
    }

    /**
     * Collapses the action view when the item exists and always clears the deferred request.
     */
    private void stopRefreshAnimation()
    {
        if (this.refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
        }
        this.startProgressWhenReady = false;
    }

    /**
     * Refreshes the transport area. When the service is not on this list the controls reset to the
     * no-track state, blinking stops and rows redraw. Otherwise the bar's max becomes the
     * duration, the title is set when none is shown, position and total time are filled, the
     * progress loop starts while playing, and a seek listener is installed.
     */
    private void updatePlayerUi()
    {
        // The seek bar is found on each call, so the field is valid again after onStop nulled it.
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.seekBar == null)
        {
            return;
        }

        boolean seekEnabled;

        if (audioService != null && isPlayingCurrentPlaylist())
        {
            this.seekBar.setEnabled(true);
            seekEnabled = true;
        }
        else
        {
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            seekEnabled = false;
            this.updatePlayPauseButtons(false);
            this.setCurrentTime("0:00");
            this.setTotalTime("0:00");
            this.setTrackTitle(this.getString(R.string.no_track));
            this.stopBlinking();
            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.notifyDataSetChanged();
            }
            return;
        }
        if (!seekEnabled)
        {
            return;
        }
        if (this.audioService.hasTrack())
        {
            this.seekBar.setMax(this.audioService.getDuration());
            // Service text replaces the title only when no title view is cached, no status text
            // exists or the placeholder is shown, so an error message already on screen stays.
            if (this.titleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track)))
            {
                this.setTrackTitle(this.audioService.getNowPlayingText());
            }

            final int position = this.audioService.getPosition();
            if (position != -1)
            {
                this.seekBar.setProgress(position);
                this.setCurrentTime(TimeFormatter.format(position));
            }
            else
            {
                this.seekBar.setProgress(0);
                this.setCurrentTime("0:00");
            }
            final int duration = this.audioService.getDuration();
            // A duration of -1 shows "0:00" as total time.
            if (duration != -1)
            {
                this.setTotalTime(TimeFormatter.format(duration));
            }
            else
            {
                this.setTotalTime("0:00");
            }
            if (this.audioService.isPlaying())
            {
                this.seekBar.postDelayed(this.progressUpdater, 1000L);
            }
        }
        else
        {
            // Without a track the bar returns to 0 and the time labels keep their text.
            this.seekBar.setProgress(0);
        }
        // Only user drags seek, and only while the service plays this list; otherwise just the
        // time label follows the thumb. The listener is replaced on every call.
        this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser)
            {
                if (fromUser && Audio23677.this.audioService != null)
                {
                    if (Audio23677.this.isPlayingCurrentPlaylist())
                    {
                        Audio23677.this.audioService.seekTo(progress);
                    }
                    Audio23677.this.setCurrentTime(TimeFormatter.format(progress));
                }
            }

            @Override
            public final void onStartTrackingTouch(final SeekBar seekBar)
            {
            }

            @Override
            public final void onStopTrackingTouch(final SeekBar seekBar)
            {
            }
        });
        this.updatePlayPauseButtons(this.audioService.isPlaying());
    }

    private void stopBlinking()
    {
        // Acts only once the time label has been found; it leaves the label visible so a blink
        // tick cannot leave it hidden.
        if (this.blinker != null && this.currentTimeView != null)
        {
            this.blinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Receives SetRingtoneService's RINGTONE_SET and ERROR broadcasts; neither branch changes any
     * state.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            final String action = intent.getAction();
            if ("com.mivorio.dev130378.app232694.SetRingtoneService.RINGTONE_SET".equals(action))
            {

            }
            else if ("com.mivorio.dev130378.app232694.SetRingtoneService.ERROR".equals(action))
            {

            }
        }
    }

    /**
     * Applies manager results. LOADED and EXPANDED replace the playlist with the manager's list,
     * reapply stored modes, sync the service and refresh list and icons; NOT_LOADED starts an
     * expansion; ERROR_EXPANDING stops the animation; SAVED and the other errors do nothing.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            final String action = intent.getAction();

            if ("com.mivorio.dev130378.app232694.Audio23677.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the field is replaced, so it compares the service with the old
                // list: true when the service has no list or the same one, false when there is no
                // service.
                final boolean listPlaying = audioService == null ? false
                    : (audioService.getPlaylist() == null ? true : audioService.getPlaylist().isSameAs(Audio23677.this.playlist));
                final Playlist.RepeatMode currentRepeat = getRepeatMode();
                final Playlist.PlayOrder currentOrder = getShuffleMode();
                Playlist playlist = Audio23677_PlaylistManager.getCurrentPlaylist();
                if (playlist != null)
                {
                    Audio23677.this.playlist = playlist;
                    // Stored preferences override whatever modes the loaded file carried.
                    Audio23677.this.playlist.repeatMode = currentRepeat;
                    Audio23677.this.playlist.playOrder = currentOrder;
                    syncServicePlaylist(Audio23677.this.playlist);
                    updateList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The freshly loaded list is saved again at once.
                    savePlaylist();
                    if (listPlaying)
                    {
                        // A service that was playing the old list now gets the new instance.
                        audioService.setPlaylist(Audio23677.this.playlist);
                        audioService.playerType = 0;
                    }
                    updatePlayerUi();
                    // Paused playback of this list restarts the blinking time label.
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == PlaybackState.Paused && Audio23677.this.blinker != null)
                    {
                        Audio23677.this.blinker.start();
                    }
                }
            } else if ("com.mivorio.dev130378.app232694.Audio23677.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When nothing could be loaded the list is expanded from resources instead.
                expandPlaylist();
            } else if ("com.mivorio.dev130378.app232694.Audio23677.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                final boolean playingCurrentList = audioService == null ? false : (audioService.getPlaylist() == null ? true : audioService.getPlaylist().isSameAs(Audio23677.this.playlist));
                final Playlist.RepeatMode currentRepeat = getRepeatMode();
                final Playlist.PlayOrder currentOrder = getShuffleMode();
                final Playlist playlist = Audio23677_PlaylistManager.getCurrentPlaylist();
                if (playlist != null)
                {
                    Audio23677.this.playlist = playlist;
                    Audio23677.this.playlist.repeatMode = currentRepeat;
                    Audio23677.this.playlist.playOrder = currentOrder;
                    syncServicePlaylist(Audio23677.this.playlist);
                    Audio23677.this.updateList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (playingCurrentList)
                    {
                        Audio23677.this.audioService.setPlaylist(Audio23677.this.playlist);
                        Audio23677.this.audioService.playerType = 0;
                    }
                }
                // The animation stops whether or not a list came back.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev130378.app232694.Audio23677.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev130378.app232694.Audio23677.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String statusString = intent.getStringExtra("com.mivorio.dev130378.app232694.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    // PlaylistStatus.valueOf throws for a status name that is no constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Its onReceive handles nothing.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
        }
     }

    /**
     * Mirrors AudioService broadcasts into the controls; every broadcast is dropped unless the
     * service plays this list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            final String action = intent.getAction();

            // ignore events from non-relevant playlists.
            if (!isPlayingCurrentPlaylist())
            {
                return;
            }

            if ("com.mivorio.dev130378.app232694.broadcast.STATE_CHANGED".equals(action))
            {
            	final String state = intent.getStringExtra("com.mivorio.dev130378.app232694.extra.STATE");
            	intent.getIntExtra("com.mivorio.dev130378.app232694.extra.PLAYER_TYPE", 0);

                // Each playback state resets or restarts the related controls, and the rows are
                // redrawn afterwards.
                switch (PlaybackState.valueOf(state))
                {
                    case Stopped:
                        // The seek bar may have been dropped in onStop, so it is found again
                        // before resetting.
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar) Audio23677.this.findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // The title is cleared unless it already shows the placeholder.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // A full refresh starts the progress loop and installs the seek listener.
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null)
                        {
                            // Pause starts the blinking time label; Playing, Stopped and Preparing
                            // stop it.
                            blinker.start();
                        }
                        break;
                    case Preparing:
                        if (audioService != null)
                        {
                            // Preparing shows the service's now-playing text and the pause button,
                            // with position reset to zero.
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state broadcast so they read the new playback
                // state.
                final RecyclerView.Adapter adapter = Audio23677.this.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev130378.app232694.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // The position extra defaults to 0; updates apply only while the seek bar is
                    // cached.
                    final int seekPosition = intent.getIntExtra("com.mivorio.dev130378.app232694.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.mivorio.dev130378.app232694.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
            	String nowPlaying = intent.getStringExtra("com.mivorio.dev130378.app232694.extra.NOW_PLAYING_TEXT");
                // Empty text shows the placeholder; new text arriving while the service is stopped
                // clears the title instead, unless the placeholder is already shown.
                if (nowPlaying == null || nowPlaying.length() == 0)
                {
                	nowPlaying = getString(R.string.no_track);	// No track
                }
                else if (audioService != null && audioService.getPlaybackState() == PlaybackState.Stopped)
                {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        nowPlaying = "";
                    }
                }
            	setTrackTitle(nowPlaying);
            }
            else if ("com.mivorio.dev130378.app232694.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.mivorio.dev130378.app232694.broadcast.ERROR".equals(action))
            {
            	final String errorMessage = intent.getStringExtra("com.mivorio.dev130378.app232694.extra.ERROR_MESSAGE");
                // An error message replaces the title and, through setTrackTitle, statusText.
                if (errorMessage != null)
                {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Background pass that reconciles each playlist item's cache record with files on disk and,
     * when a service exists, with playback; it returns whether any record changed so onPostExecute
     * can redraw the rows. The activity field must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio23677 activity;

        @Override
        protected final Object doInBackground(final Object[] array)
        {
            boolean dirty = false;
            // Without a playlist or cache service it returns false at once.
            if (this.activity.playlist == null || activity.audioCacheService == null)
            {
                if (this.activity.playlist != null)
                {
                    final AudioCacheService acs = this.activity.audioCacheService;
                }

                return new Boolean(dirty);
            }

            // File existence is checked only when isWifi() is true; otherwise every file check
            // counts as missing. isDownloadAllowed decides whether queued downloads resume below.
            final boolean wifiAvailable = NetworkChecker.isWifi();
            final boolean onlineStateAvailable = NetworkChecker.isDownloadAllowed();
            // Without a service only the file checks run; the loop stops early once the task is
            // cancelled.
            if (this.activity.audioService == null)
            {
                for (int n = this.activity.playlist.size(), i = 0; i < n && !this.isCancelled(); ++i)
                {
                    final AudioItem item = this.activity.playlist.getItem(i);
                    if (item == null)
                    {
                        continue;
                    }
                    final String url = item.url;
                    if (this.activity.audioCacheService.isTracked(url))
                    {
                        final CacheItem cacheItem = this.activity.audioCacheService.getItem(url);
                        // A record flagged as cached whose file is missing has its flag cleared.
                        if (cacheItem.cached)
                        {
                            // check that the file still exists
                            boolean valid = false;
                            if (wifiAvailable)
                            {
                                if (this.activity.audioCacheService != null)
                                {
                                    final String path = cacheItem.fileName;
                                    if (path != null && path.length() > 0)
                                    {
                                        final File file = new File(this.activity.audioCacheService.getFilePath(path));
                                        valid = file.exists();

                                    }
                                }
                            }
                            if (!valid)
                            {
                                this.activity.audioCacheService.setItemFlag(url, false);
                                dirty = true;
                            }
                        }
                        else if (cacheItem.state == CacheState.DOWNLOADED)
                        {
                            boolean valid = false;
                            if (wifiAvailable)
                            {
                                if (this.activity.audioCacheService != null)
                                {
                                    final String path = cacheItem.fileName;
                                    if (path != null && path.length() > 0)
                                    {
                                        final File file = new File(this.activity.audioCacheService.getFilePath(path));
                                        valid = file.exists();
                                    }
                                }
                            }
                            if (valid)
                            {
                                this.activity.audioCacheService.setItemFlag(url, true);
                                dirty = true;
                            }
                            else
                            {
                                this.activity.audioCacheService.setItemStatus(url, CacheState.NONE);
                                dirty = true;
                            }
                        }
                    }
                }
            }
            else
            {
                // With a service, the row matching its current item on this list is also updated;
                // AudioItem.empty() as current item means no row matches when the lists differ.
                final boolean playlistMatches = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
                AudioItem currentItem;
                if (playlistMatches)
                {
                    currentItem = this.activity.audioService.getCurrentItem();
                }
                else
                {
                    currentItem = AudioItem.empty();
                }
                for (int n = this.activity.playlist.size(), i = 0; i < n && !this.isCancelled(); ++i)
                {
                    final AudioItem item = this.activity.playlist.getItem(i);
                    if (item == null)
                    {
                        continue;
                    }
                    final String url = item.url;
                    final boolean matches = item.isSameTrack(currentItem);
                    if (this.activity.audioCacheService.isTracked(url))
                    {
                        final CacheItem cacheItem = this.activity.audioCacheService.getItem(url);
                        if (cacheItem.cached)
                        {
                            // check that the file still exists
                            boolean valid = false;
                            if (wifiAvailable)
                            {
                                if (this.activity.audioCacheService != null)
                                {
                                    final String path = cacheItem.fileName;
                                    if (path != null && path.length() > 0)
                                    {
                                        final File file = new File(this.activity.audioCacheService.getFilePath(path));
                                        valid = file.exists();
                                    }
                                }
                            }
                            if (!valid)
                            {
                                this.activity.audioCacheService.setItemFlag(url, false);
                                dirty = true;
                            }
                        }
                        else if (cacheItem.state == CacheState.DOWNLOADED)
                        {
                            boolean valid = false;
                            if (wifiAvailable)
                            {
                                if (this.activity.audioCacheService != null)
                                {
                                    final String path = cacheItem.fileName;
                                    if (path != null && path.length() > 0)
                                    {
                                        final File file = new File(this.activity.audioCacheService.getFilePath(path));
                                        valid = file.exists();
                                    }
                                }
                            }
                            if (valid)
                            {
                                this.activity.audioCacheService.setItemFlag(url, true);
                                dirty = true;
                            }
                            else
                            {
                                this.activity.audioCacheService.setItemStatus(url, CacheState.NONE);
                                dirty = true;
                            }
                        }
                        final CacheState state = cacheItem.state;
                        // Queued downloads resume when downloads are allowed and the item is
                        // downloadable and not a live stream.
                        if (onlineStateAvailable && state == CacheState.QUEUED)
                        {
                            if (item.isDownloadable() && !item.type.isLiveStream())
                            {
                                // resume the queued download
                                this.activity.audioCacheService.download(item.url);
                            }
                        }
                        else if ((state == CacheState.PLAYING || state == CacheState.STREAMING) && (!playlistMatches || !matches))
                        {
                            // Records still marked PLAYING or STREAMING for a row that is not
                            // current are set to STOPPED. Example: when the lists differ, every
                            // such record becomes STOPPED.
                            this.activity.audioCacheService.setItemStatus(url, CacheState.STOPPED);
                            dirty = true;
                        }
                    }
                    // The current row gets STREAMING or PLAYING while playing and PAUSED while
                    // paused; any other service state leaves it unchanged.
                    if (playlistMatches && matches)
                    {
                        if (this.activity.audioService.isPlaying())
                        {
                            CacheState cacheState;
                            if (this.activity.audioService.isStreaming())
                            {
                                cacheState = CacheState.STREAMING;
                            }
                            else
                            {
                                cacheState = CacheState.PLAYING;
                            }
                            this.activity.audioCacheService.setItemStatus(url, cacheState);
                            dirty = true;
                        }
                        else if (this.activity.audioService.isPaused())
                        {
                            this.activity.audioCacheService.setItemStatus(url, CacheState.PAUSED);
                            dirty = true;
                        }
                    }
                }
            }
            // The flag is boxed because the task's generic result is an Object.
            return new Boolean(dirty);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(final Object result)
        {
            final Boolean dirty = (Boolean) result;
            // Cancellation skips the redraw, as does an unchanged result.
            if (!this.isCancelled() && dirty && this.activity.recyclerView != null)
            {
                final RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
