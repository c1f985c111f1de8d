/*
 * Robolectric tests of AudioCacheService, driven through its intent actions and the local
 * broadcasts it sends, with a StreamServer on a free local port as the download source. send
 * starts one command on the cache service, runs the services that command started with the
 * AudioService controller as the player, and returns the last broadcast captured. The tests cover
 * a first and a repeated download with its progress notification, a download that starts playback,
 * deletion, saving and reloading the cache index across new service instances, and failing
 * downloads. Tests that need the player must call bindAudioService before playing.
 */
package com.mivorio.dev130378.app232694;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.os.Environment;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import shoutcast.StreamServer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
    private static final String P = "com.mivorio.dev130378.app232694.";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Collects the four answers the cache service can give, so each step's outcome is read with
     * last().
     */
    private final Broadcasts broadcasts = new Broadcasts(app, P + "AudioCache.broadcast.DOWNLOADED", P + "AudioCache.broadcast.ALREADY_IN_CACHE",
            P + "AudioCache.broadcast.DELETED", P + "AudioCache.broadcast.ERROR");
    private StreamServer server;
    private String base;
    private ServiceController<AudioCacheService> cache;
    private ServiceController<AudioService> audio;

    @Before
    public void setUp() throws Exception
    {
        // Runs AsyncTask work on the calling thread, so each command has finished when
        // startCommand returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Port 0 lets the server take a free port, and base is built from the port it reports.
        server = new StreamServer(0, "").start();
        base = "http://127.0.0.1:" + server.port();
        cache = Robolectric.buildService(AudioCacheService.class).create();
        // Built but not created; the tests that need the player create it in bindAudioService.
        audio = Robolectric.buildService(AudioService.class);
    }

    @After
    public void tearDown()
    {
        server.stop();
    }

    private Intent send(final String action, final Intent extras)
    {
        // Every call uses flags 0 and start id 1, with the action name prefixed as the service
        // expects.
        cache.withIntent(extras.setAction(P + "AudioCache.action." + action)).startCommand(0, 1);
        // The services this command started are run before the answer is read, so the downloader's
        // work and its broadcast happen inside send.
        Host.runStartedServices(app, audio);
        return broadcasts.last();
    }

    /** Creates the AudioService, which binds this cache as it does on a device. */
    private void bindAudioService()
    {
        // Makes bindService for the cache intent connect to this cache instance's binder, so the
        // AudioService created next talks to this instance.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.get().onBind(null));
        audio.create();
        // Runs the queued connection callback so the binding is in place before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent download(final String url)
    {
        return send("DOWNLOAD", new Intent().putExtra(P + "extra.FROM_URI", url));
    }

    @Test
    public void downloadCachesTheFileShowsProgressAndAnswersAlreadyInCacheNextTime() throws Exception
    {
        final String url = base + "/files/show.wav";
        final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Started by hand instead of through send, so the foreground notification can be checked
        // and a receiver registered before the downloader runs.
        cache.withIntent(new Intent(P + "AudioCache.action.DOWNLOAD").putExtra(P + "extra.FROM_URI", url)).startCommand(0, 1);
        assertTrue(shadowOf(cache.get()).isLastForegroundNotificationAttached());
        final List<Notification> shown = new ArrayList<>();
        // The progress notification is copied at each PROGRESS broadcast because it is gone by the
        // end, as the later check of active notifications shows.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(final Context context, final Intent intent)
            {
                shown.add(shadowOf(notifications).getNotification(R.id.audio_download_notification));
            }
        }, Broadcasts.filter(P + "FileDownloader.broadcast.PROGRESS"));
        // Runs the FileDownloader intent that the cache service just started, synchronously.
        Robolectric.buildIntentService(FileDownloader.class, shadowOf(app).getNextStartedService()).create().handleIntent();

        final Intent downloaded = broadcasts.last();
        final Notification progress = shown.get(shown.size() - 1);
        // At the last progress report, max and progress both equal the full byte count, so the
        // whole file arrived.
        assertEquals(StreamServer.tone().length, progress.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertEquals(StreamServer.tone().length, progress.extras.getInt(Notification.EXTRA_PROGRESS));
        assertEquals("show.wav", progress.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(P + "AudioCache.broadcast.DOWNLOADED", downloaded.getAction());
        final String path = downloaded.getStringExtra(P + "extra.TO_PATH");
        // The file keeps the URL's last segment as its name inside the cache folder.
        assertEquals(new File(cache.get().cacheMap.getFolder(), "show.wav").getPath(), path);
        assertArrayEquals(StreamServer.tone(), Files.readAllBytes(new File(path).toPath()));
        assertTrue(cache.get().isTracked(url));
        assertTrue(cache.get().isInCache(url));
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.get().getItem(url).state);
        assertTrue(shadowOf(cache.get()).isForegroundStopped());
        assertEquals(0, notifications.getActiveNotifications().length);

        // A second request for the same URL is answered from the index and leaves the record READY
        // instead of DOWNLOADED.
        assertEquals(P + "AudioCache.broadcast.ALREADY_IN_CACHE", download(url).getAction());
        assertEquals(CacheItem.CacheState.READY, cache.get().getItem(url).state);
        assertEquals(0, notifications.getActiveNotifications().length);
    }

    @Test
    public void autoplayDownloadPlaysTheCachedTrack()
    {
        bindAudioService();
        // Two tracks of type file, titled A and B with empty descriptions, under the playlist id
        // Radio180380.
        final Playlist playlist = new Playlist.PlaylistExpander("Radio180380", "Radio180380/list").addTracks(
                new String[] {base + "/files/a.wav", base + "/files/b.wav"}, new String[] {"A", "B"}, new String[] {"", ""},
                new String[] {"file", "file"}).build();
        audio.get().setPlaylist(playlist);
        // The intent the cache service is to fire once the download ends. Its track index 1 and
        // playlist id match the downloaded b.wav.
        final Intent play = new Intent(AudioService.ACTION_PLAY, null, app, AudioService.class).putExtra(AudioService.EXTRA_TRACK_INDEX, 1)
                .putExtra(AudioService.EXTRA_PLAYER_TYPE, 3).putExtra(AudioService.EXTRA_PLAYLIST_ID, "Radio180380");
        final PendingIntent pi = PendingIntent.getService(app, 7, play, PendingIntent.FLAG_IMMUTABLE);
        final String path = new File(cache.get().cacheMap.getFolder(), "b.wav").getPath();
        // Registers the cached path with the shadow player, 1000 ms long with no preparation
        // delay, so the player can prepare the downloaded copy.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(1000, 0));

        send("DOWNLOAD", new Intent().putExtra(P + "extra.FROM_URI", playlist.getItemUri(1)).putExtra(P + "extra.AUTOPLAY", true)
                .putExtra(P + "extra.AUTOPLAY_INTENT", pi));
        assertTrue(audio.get().isPlaying());
        assertEquals(playlist.getItem(1), audio.get().getCurrentItem());
        // Not streaming means the player used the local file rather than the URL.
        assertFalse(audio.get().isStreaming());
    }

    @Test
    public void deleteRemovesTheFileAndTheCachedMark()
    {
        final String url = base + "/files/gone.wav";
        final String path = download(url).getStringExtra(P + "extra.TO_PATH");
        final Intent deleted = send("DELETE", new Intent().putExtra(P + "extra.FROM_URI", url));
        assertEquals(P + "AudioCache.broadcast.DELETED", deleted.getAction());
        assertFalse(new File(path).exists());
        assertFalse(cache.get().isInCache(url));
        // The record itself stays, reset to READY; only the file and its cached mark are removed.
        assertEquals(CacheItem.CacheState.READY, cache.get().getItem(url).state);
    }

    /** AudioService binds the cache and makes the app's index current; a new process plays the saved copy with the server down. */
    @Test
    public void savedRecordsComeBackInANewInstanceAndPlayWithoutTheServer()
    {
        final String url = base + "/files/kept.wav";
        bindAudioService();
        final String path = download(url).getStringExtra(P + "extra.TO_PATH");
        // Writes the index to audio_cache.dat so the new instances below can load it.
        send("SAVE_CACHE", new Intent().putExtra(P + "extra.FILENAME", "audio_cache.dat"));
        audio.destroy();
        cache.destroy();
        // Drops the map registered for that file name, so the next instance cannot reuse the old
        // one in memory and must read it through LOAD_CACHE.
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        // With the server down, playback can only succeed from the saved file.
        server.stop();

        cache = Robolectric.buildService(AudioCacheService.class).create();
        audio = Robolectric.buildService(AudioService.class);
        bindAudioService();
        send("LOAD_CACHE", new Intent().putExtra(P + "extra.FILENAME", "audio_cache.dat"));
        assertTrue(cache.get().isInCache(url));
        assertEquals(path, cache.get().getFilePath(url));
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.get().getItem(url).state);

        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(1000, 0));
        audio.get().setPlaylist(new Playlist.PlaylistExpander("Radio180380", "Radio180380/list").addTracks(new String[] {url},
                new String[] {"K"}, new String[] {""}, new String[] {"file"}).build());
        audio.withIntent(new Intent(AudioService.ACTION_PLAY, null, app, AudioService.class)).startCommand(0, 1);
        assertTrue(audio.get().isPlaying());
        assertFalse(audio.get().isStreaming());
    }

    @Test
    public void failedDownloadsAnswerErrorWithTheUri()
    {
        // Each URL must fail, and its record is still created and left in the ERROR state.
        for (final String url : new String[] {base + "/missing.wav", base + "/7.html"})
        {
            final Intent error = download(url);
            assertEquals(P + "AudioCache.broadcast.ERROR", error.getAction());
            assertEquals(url, error.getStringExtra(P + "extra.FILE"));
            assertTrue(error.getStringExtra(P + "extra.ERROR_MESSAGE").length() > 0);
            assertEquals(CacheItem.CacheState.ERROR, cache.get().getItem(url).state);
            assertFalse(cache.get().isInCache(url));
        }
        // Nothing is left queued to start after the failures.
        assertNull(shadowOf(app).getNextStartedService());
    }
}
