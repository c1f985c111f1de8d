/*
 * Plays a station's playlist through one MediaPlayer at a time. Screens bind to get this instance
 * for queries and seeks, and send start commands for play, pause, stop, next and previous; every
 * change of state, track, text, position or error goes out as a local broadcast. A play for a
 * playlist id other than the loaded one is deferred: the intent's PendingIntent asks a playlist
 * manager to load the list, and onPlaylistLoaded later plays the remembered index. Each track
 * plays from a cached download when the bound AudioCacheService has its file, else from the app's
 * assets, else streamed from its URL.
 */
package com.mivorio.dev130378.app232694;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of a station's playlist with a MediaPlayer. Screens bind it for its state and
 * start it with the PLAY, PAUSE, STOP, NEXT and PREVIOUS actions; it reports through local
 * broadcasts. Playback goes on while it is started, after the screens unbind.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
    /**
     * Copied into the playlist's playerState and sent by name in STATE_CHANGED, so renaming a
     * constant changes what receivers read.
     */
    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    /**
     * Every action, extra and broadcast name is built on this prefix; senders and receivers must
     * use these exact strings.
     */
    private static final String PREFIX = "com.mivorio.dev130378.app232694.";
    public static final String ACTION_START = PREFIX + "audio.action.START";
    public static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    public static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    public static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    public static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    public static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    public static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    public static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    public static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    public static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
    public static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    public static final String EXTRA_STATE = PREFIX + "extra.STATE";
    public static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    public static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    public static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";
    public static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    public static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    public static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    public static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
    private static final String CHANNEL_ID = "playback";
    private static final int NOTIFICATION_ID = 1;

    /** The running service, for the playlist managers' hooks; set on the main thread only. */
    private static volatile AudioService instance;
    /**
     * Carries onPlaylistLoaded's work onto the main thread, where start commands and the player
     * callbacks also run.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** 3 for a radio screen, 0 for the audio player screen; echoed in STATE_CHANGED. */
    public int playerType;
    private volatile PlaybackState state = PlaybackState.Stopped;
    private volatile Playlist playlist;
    private volatile AudioItem currentItem;
    private volatile String nowPlayingText;
    private volatile boolean streaming;
    private boolean autoResume;
    /**
     * Kept apart from the playlist, so getRepeatMode answers with no list set; a list passed to
     * setPlaylist takes the mode only at the next setRepeatMode.
     */
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    /**
     * A seek asked for before the player is prepared; onPrepared applies it once and resets it to
     * 0.
     */
    private int startPosition;
    private MediaPlayer mediaPlayer;
    private LocalBroadcastManager broadcaster;
    /** A play that waits for its playlist to be loaded (a download's autoplay). */
    private String pendingPlaylistId;
    /**
     * Track index to play once the list with pendingPlaylistId arrives.
     */
    private int pendingIndex;
    /** The app's cache index file, the one the screens make current (their AUDIO_CACHE). */
    static final String CACHE_FILE = "audio_cache.dat";
    /** The download cache, bound while this service lives, for the files it holds. */
    private volatile AudioCacheService cacheService;
    /**
     * Binds to the cache so play can look up a downloaded file for each track URL.
     */
    private final ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder binder)
        {
            if (binder instanceof ServiceBinder)
            {
                // Only this package's ServiceBinder carries the service; any other binder leaves
                // cacheService null. Making CACHE_FILE current makes isInCache and getFilePath
                // answer from that index.
                cacheService = (AudioCacheService) ((ServiceBinder<?>) binder).serviceRef.get();
                cacheService.setCurrentFile(CACHE_FILE);
            }
        }

        @Override
        public void onServiceDisconnected(final ComponentName name)
        {
            // Until it reconnects, play skips the cache and uses assets or the network.
            cacheService = null;
        }
    };

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
        nowPlayingText = getString(R.string.no_track);
        NetworkChecker.init(this);
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        // Published last, so onPlaylistLoaded only reaches a service whose cache binding is
        // already requested.
        instance = this;
    }

    @Override
    public void onDestroy()
    {
        // Cleared first, so a posted onPlaylistLoaded that runs after this finds no service and
        // does nothing.
        instance = null;
        unbindService(cacheConnection);
        releasePlayer();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(final Intent intent)
    {
        // A new binder per bind; its serviceRef yields this service for direct calls.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(final Intent intent)
    {
        // Returning true asks the system to call onRebind when clients bind again after all have
        // unbound.
        return true;
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId)
    {
        // A null intent matches no action, so such a command is ignored.
        final String action = intent == null ? null : intent.getAction();
        if (ACTION_START.equals(action))
        {
            // START only records which kind of screen is in front; playback is untouched.
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        }
        else if (ACTION_PLAY.equals(action))
        {
            onPlay(intent);
        }
        else if (ACTION_PAUSE.equals(action))
        {
            // Only a playing track can pause; in any other state the command does nothing.
            if (state == PlaybackState.Playing)
            {
                mediaPlayer.pause();
                setState(PlaybackState.Paused);
            }
        }
        else if (ACTION_STOP.equals(action))
        {
            // Releases the player and drops the notification first; stopSelf then ends the service
            // once no client is bound.
            stop();
            stopSelf();
        }
        else if ((ACTION_NEXT.equals(action) || ACTION_PREVIOUS.equals(action)) && playlist != null)
        {
            // NEXT counts as a manual advance. When the list moves, a stopped service only
            // announces the new current track, while any other state plays it at once.
            if (ACTION_NEXT.equals(action) ? playlist.next(Playlist.Advance.MANUAL) : playlist.previous())
            {
                if (state == PlaybackState.Stopped)
                {
                    currentItem = playlist.getCurrentItem();
                    broadcast(new Intent(BROADCAST_TRACK_CHANGED));
                }
                else
                {
                    play(playlist.getCurrentIndex());
                }
            }
        }
        // Not sticky: a killed process does not bring the service back until a new command
        // arrives.
        return START_NOT_STICKY;
    }

    private void onPlay(final Intent intent)
    {
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        final Playlist list = playlist;
        // Without TRACK_INDEX the list's current index is used, raised to 0 when it is negative,
        // or 0 with no list; a current index of -1 gives 0, of 4 gives 4.
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        if (index < 0)
        {
            index = list == null ? 0 : Math.max(list.getCurrentIndex(), 0);
        }
        final String id = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // A different id, or any id while no list is loaded, defers playback.
        if (id != null && (list == null || !id.equals(list.id)))
        {
            // Deferred: the playlist is loaded first, and onPlaylistLoaded plays the track.
            pendingPlaylistId = id;
            pendingIndex = index;
            final String title = intent.getStringExtra(EXTRA_TITLE);
            if (title != null)
            {
                // The title shows as now-playing text while the list loads.
                setNowPlayingText(title);
            }
            final PendingIntent load = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            try
            {
                if (load != null)
                {
                    // Without a load intent the play stays pending until some manager reports that
                    // id through onPlaylistLoaded.
                    load.send();
                }
            }
            catch (PendingIntent.CanceledException ex)
            {
                // A cancelled load intent drops the pending play, so a later load of that list
                // will not start it.
                pendingPlaylistId = null;
            }
            return;
        }
        // Resume needs the paused track still at this index; areSame compares URLs, so a list
        // swapped in by setPlaylist with another track there is prepared from scratch instead.
        if (state == PlaybackState.Paused && list != null && list.getCurrentIndex() == index && AudioItem.areSame(list.getItem(index), currentItem))
        {
            mediaPlayer.start();
            setState(PlaybackState.Playing);
            return;
        }
        play(index);
    }

    /** Called by a playlist manager on its worker thread once a saved playlist is read. */
    public static void onPlaylistLoaded(final Playlist loaded)
    {
        // Managers call this from a worker thread, hence the post. The id must equal the pending
        // one, so an unrelated load is ignored and a deferred play runs at most once.
        mainHandler.post(() -> {
            final AudioService service = instance;
            if (service != null && loaded != null && loaded.id != null && loaded.id.equals(service.pendingPlaylistId))
            {
                service.pendingPlaylistId = null;
                service.playlist = loaded;
                // An index outside the new list makes play return without changes, though the list
                // is kept.
                service.play(service.pendingIndex);
            }
        });
    }

    /**
     * Called by a playlist manager before it hands out the expanded list with the same id; the
     * screens then pass the new list on through setPlaylist, so nothing changes here.
     */
    public static void onPlaylistExpanded(final Playlist source)
    {
    }

    /**
     * Text, TRACK_CHANGED and Preparing go out before the old player is released, so the state
     * moves straight to Preparing without passing through Stopped.
     */
    private void play(final int index)
    {
        final Playlist list = playlist;
        // An invalid index or missing list leaves everything, the running player included,
        // untouched.
        if (list == null || !list.isValidIndex(index))
        {
            return;
        }
        list.setCurrentIndex(index);
        final AudioItem item = list.getItem(index);
        currentItem = item;
        setNowPlayingText(item.title);
        broadcast(new Intent(BROADCAST_TRACK_CHANGED).putExtra(EXTRA_TRACK_INDEX, index));
        setState(PlaybackState.Preparing);
        releasePlayer();
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // A partial wake lock keeps the CPU awake while the screen is off; it needs the WAKE_LOCK
        // permission.
        mediaPlayer.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        try
        {
            final AudioCacheService cache = cacheService;
            // The cache must mark the URL cached and the file must still exist; otherwise the path
            // is ignored and the asset or network branch runs.
            final String cached = cache != null && cache.isInCache(item.url) ? cache.getFilePath(item.url) : "";
            if (!cached.isEmpty() && new File(cached).exists())
            {
                mediaPlayer.setDataSource(cached);
                streaming = false;
            }
            else if (item.isAsset())
            {
                // Asset URLs are relative to the playlist's folder when it has one: folder
                // "tracks" with URL "a.mp3" opens "tracks/a.mp3".
                final String path = list.folder == null || list.folder.isEmpty() ? item.url : list.folder + "/" + item.url;
                // Closing the descriptor right after setDataSource is allowed; the player keeps
                // its own reference.
                try (AssetFileDescriptor afd = getAssets().openFd(path))
                {
                    mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                }
                streaming = false;
            }
            else
            {
                mediaPlayer.setDataSource(item.url);
                // Any remote source counts as streaming for isStreaming, live or not.
                streaming = true;
            }
            // onPrepared or onError continues the work on the looper of the thread that created
            // the player.
            mediaPlayer.prepareAsync();
        }
        catch (IOException | RuntimeException ex)
        {
            // A bad path, missing asset or rejected URL stops playback and reports the exception's
            // text as the error.
            fail(ex.toString());
        }
    }

    @Override
    public void onPrepared(final MediaPlayer player)
    {
        // A pending seek from seekTo is applied once here; zero means none.
        if (startPosition > 0)
        {
            player.seekTo(startPosition);
            startPosition = 0;
        }
        player.start();
        setState(PlaybackState.Playing);
        // Foreground only from the first prepared track on; stop removes it, and its title is the
        // text set for the track.
        startForeground(NOTIFICATION_ID, buildNotification());
    }

    @Override
    public void onCompletion(final MediaPlayer player)
    {
        final Playlist list = playlist;
        final AudioItem item = currentItem;
        // Live streams never advance; other tracks move on automatically while the playlist's own
        // rules allow, and playback stops when they do not.
        if (list != null && item != null && !item.type.isLiveStream() && list.next(Playlist.Advance.AUTOMATIC))
        {
            play(list.getCurrentIndex());
        }
        else
        {
            stop();
        }
    }

    @Override
    public boolean onError(final MediaPlayer player, final int what, final int extra)
    {
        fail(getString(R.string.playback_error, what, extra));
        // Returning true marks the error handled, so MediaPlayer does not also call onCompletion.
        return true;
    }

    private void fail(final String message)
    {
        // Stops first, so receivers get Stopped ahead of the error.
        stop();
        broadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
    }

    private void stop()
    {
        releasePlayer();
        setState(PlaybackState.Stopped);
        // true also removes the notification.
        stopForeground(true);
    }

    private void releasePlayer()
    {
        if (mediaPlayer != null)
        {
            mediaPlayer.release();
            // Nulled so a second call, such as stop after play already released, does nothing.
            mediaPlayer = null;
        }
    }

    private Notification buildNotification()
    {
        final Notification.Builder builder;
        // Channels exist from API 26; creating one that already exists does not change it, so this
        // runs on every build.
        if (Build.VERSION.SDK_INT >= 26)
        {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(this, CHANNEL_ID);
        }
        else
        {
            builder = new Notification.Builder(this);
        }
        return builder.setSmallIcon(android.R.drawable.ic_media_play).setContentTitle(nowPlayingText).setOngoing(true).build();
    }

    private void setState(final PlaybackState newState)
    {
        state = newState;
        final Playlist list = playlist;
        if (list != null)
        {
            // Mirrored into the playlist so code holding the list can read the player state.
            list.playerState = newState;
        }
        broadcast(new Intent(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, newState.name()).putExtra(EXTRA_PLAYER_TYPE, playerType));
    }

    private void setNowPlayingText(final String text)
    {
        nowPlayingText = text;
        broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, text));
    }

    private void broadcast(final Intent intent)
    {
        // Receivers' filters must list CATEGORY_DEFAULT, since every category on the intent has to
        // be in the filter to match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcaster.sendBroadcast(intent);
    }

    public Playlist getPlaylist()
    {
        return playlist;
    }

    /** Only replaces the list; playback goes on. */
    public void setPlaylist(final Playlist playlist)
    {
        // The new list's playerState and repeatMode are not set here; they change at the next
        // state change or setRepeatMode.
        this.playlist = playlist;
    }

    public AudioItem getCurrentItem()
    {
        return currentItem;
    }

    public PlaybackState getPlaybackState()
    {
        return state;
    }

    public boolean isPlaying()
    {
        return state == PlaybackState.Playing || state == PlaybackState.Preparing;
    }

    public boolean isPaused()
    {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped()
    {
        return state == PlaybackState.Stopped;
    }

    public boolean hasTrack()
    {
        // A stopped service reports no track even though currentItem still holds the last one.
        return state != PlaybackState.Stopped && currentItem != null;
    }

    public boolean isStreaming()
    {
        return streaming;
    }

    public String getNowPlayingText()
    {
        return nowPlayingText;
    }

    /** The position in ms, or -1 while no track is prepared. */
    public int getPosition()
    {
        return state == PlaybackState.Playing || state == PlaybackState.Paused ? mediaPlayer.getCurrentPosition() : -1;
    }

    public int getDuration()
    {
        // Same rule as getPosition: -1 outside Playing and Paused.
        return state == PlaybackState.Playing || state == PlaybackState.Paused ? mediaPlayer.getDuration() : -1;
    }

    public void seekTo(final int ms)
    {
        if (state == PlaybackState.Playing || state == PlaybackState.Paused)
        {
            mediaPlayer.seekTo(ms);
            broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, ms));
        }
        else
        {
            // Before preparation the position is kept for onPrepared and no POSITION_CHANGED goes
            // out; seekTo(30000) while Preparing starts the track at 30 s.
            startPosition = ms;
        }
    }

    /** Whether the service may start or resume playback by itself; it never does while false. */
    public void setAutoResume(final boolean autoResume)
    {
        this.autoResume = autoResume;
    }

    public Playlist.PlayOrder getPlayOrder()
    {
        final Playlist list = playlist;
        // With no playlist the order reads as SEQUENTIAL.
        return list != null ? list.playOrder : Playlist.PlayOrder.SEQUENTIAL;
    }

    public void setRepeatMode(final Playlist.RepeatMode mode)
    {
        repeatMode = mode;
        final Playlist list = playlist;
        if (list != null)
        {
            list.repeatMode = mode;
        }
    }

    public Playlist.RepeatMode getRepeatMode()
    {
        return repeatMode;
    }

    /**
     * The action getters return the constants, for callers that build their own command intents.
     */
    public String getPlayAction()
    {
        return ACTION_PLAY;
    }

    public String getPauseAction()
    {
        return ACTION_PAUSE;
    }

    public String getStopAction()
    {
        return ACTION_STOP;
    }

    public String getNextAction()
    {
        return ACTION_NEXT;
    }

    public String getPreviousAction()
    {
        return ACTION_PREVIOUS;
    }
}
