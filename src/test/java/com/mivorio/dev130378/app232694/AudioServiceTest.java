/*
 * Tests the audio playback service under Robolectric by sending it start-command intents and
 * reading back the local broadcasts it sends. setUp builds the playlist from the Radio180380
 * resource arrays and registers every item's URI with the shadow media player as a 60-second
 * medium. It then creates the service and hands it that playlist. send delivers one action through
 * the controller and returns the newest broadcast. The completion test moves time forward by
 * idling the main looper's clock.
 */
package com.mivorio.dev130378.app232694;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest
{
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Field initializers run before setUp, and JUnit makes a new instance for each test, so this
     * receiver is registered before the service exists and each test starts with an empty list.
     */
    private final Broadcasts broadcasts = new Broadcasts(context, AudioService.BROADCAST_STATE_CHANGED,
            AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED, AudioService.BROADCAST_ERROR);
    private ServiceController<AudioService> controller;
    private Playlist playlist;

    @Before
    public void setUp()
    {
        playlist = new Playlist.PlaylistExpander(context).loadTracks(context, R.array.Radio180380_track_files, R.array.Radio180380_track_titles,
                R.array.Radio180380_track_descriptions, R.array.Radio180380_track_types).build();
        for (int i = 0; i < playlist.size(); i++)
        {
            // MediaInfo(60000, 0) gives each source a 60 000 ms duration and no preparation delay,
            // so a play prepares at once and finishes after one simulated minute; a source with no
            // registered info is not known to the shadow player.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(playlist.getItemUri(i)), new ShadowMediaPlayer.MediaInfo(60000, 0));
        }
        controller = Robolectric.buildService(AudioService.class).create();
        // Must come before any send, because every command works on the playlist given here.
        controller.get().setPlaylist(playlist);
    }

    /**
     * An index below zero leaves out EXTRA_TRACK_INDEX, as pause, next and stop need; player type
     * 3 is always set and the first test expects it echoed back in the broadcast.
     */
    private Intent send(final String action, final int index)
    {
        final Intent intent = new Intent(action, null, context, AudioService.class).putExtra(AudioService.EXTRA_PLAYER_TYPE, 3);
        if (index >= 0)
        {
            intent.putExtra(AudioService.EXTRA_TRACK_INDEX, index);
        }
        controller.withIntent(intent).startCommand(0, 1);
        // Null if nothing matched, so a command that broadcasts nothing makes the callers'
        // getStringExtra fail.
        return broadcasts.last();
    }

    @Test
    public void playPauseNextAndStopFollowTheIntents()
    {
        final AudioService service = controller.get();
        Intent state = send(AudioService.ACTION_PLAY, 1);
        assertEquals("Playing", state.getStringExtra(AudioService.EXTRA_STATE));
        assertEquals(3, state.getIntExtra(AudioService.EXTRA_PLAYER_TYPE, 0));
        assertEquals(playlist.getItem(1), service.getCurrentItem());
        assertEquals(playlist.getItem(1).title, service.getNowPlayingText());
        assertTrue(service.isStreaming());

        assertEquals("Paused", send(AudioService.ACTION_PAUSE, -1).getStringExtra(AudioService.EXTRA_STATE));
        assertTrue(service.isPaused());
        assertEquals("Playing", send(AudioService.ACTION_PLAY, 1).getStringExtra(AudioService.EXTRA_STATE));

        // Next from index 1 moves the shared playlist object itself to index 2, which is why the
        // test checks playlist.getCurrentIndex and not only the service.
        assertEquals("Playing", send(AudioService.ACTION_NEXT, -1).getStringExtra(AudioService.EXTRA_STATE));
        assertEquals(2, playlist.getCurrentIndex());
        assertEquals(playlist.getItem(2), service.getCurrentItem());

        assertEquals("Stopped", send(AudioService.ACTION_STOP, -1).getStringExtra(AudioService.EXTRA_STATE));
        assertFalse(service.hasTrack());
        // After stop the service holds no track and reports position -1, and the playlist records
        // Stopped as its player state.
        assertEquals(-1, service.getPosition());
        assertEquals(AudioService.PlaybackState.Stopped, playlist.playerState);
    }

    @Test
    public void aFinishedTrackIsFollowedByTheNextUntilTheEnd()
    {
        final AudioService service = controller.get();
        send(AudioService.ACTION_PLAY, 1);
        // 61 s covers the 60 000 ms duration plus a margin, so track 1 completes and the service
        // moves on to index 2 by itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals(playlist.getItem(2), service.getCurrentItem());
        assertTrue(service.isPlaying());
        // A second 61 s finishes index 2, and the test expects the service to stop there rather
        // than start another track.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertTrue(service.isStopped());
    }

    @Test
    public void aPlayForAnotherListLoadsItFirst() throws Exception
    {
        final Playlist saved = new Playlist.PlaylistExpander("Radio180380", "Radio180380/list").loadTracks(context, R.array.Radio180380_track_files,
                R.array.Radio180380_track_titles, R.array.Radio180380_track_descriptions, R.array.Radio180380_track_types).build();
        new Playlist.PlaylistLoader(saved).save(context, "Radio180380_playlist.json");
        // With the service's list cleared, the play intent below can only succeed by loading the
        // list saved to the file above.
        controller.get().setPlaylist(null);
        final Intent load = Radio180380_PlaylistManager.createLoadIntent(context, "Radio180380_playlist.json");
        // The pending intent wraps the playlist manager's load intent for that file; the playlist
        // id and title travel with the play request.
        final Intent play = new Intent(AudioService.ACTION_PLAY, null, context, AudioService.class).putExtra(AudioService.EXTRA_TRACK_INDEX, 2)
                .putExtra(AudioService.EXTRA_PLAYLIST_ID, "Radio180380").putExtra(AudioService.EXTRA_TITLE, "C")
                .putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getService(context, 1, load, PendingIntent.FLAG_IMMUTABLE));
        controller.withIntent(play).startCommand(0, 1);
        // The title extra is shown as now-playing text at once, before the list has been loaded.
        assertEquals("C", controller.get().getNowPlayingText());
        // Runs the load service that the command started and hands any intents it sends back to
        // the AudioService controller; only after that is the service playing item 2 of the loaded
        // list.
        Host.runStartedServices(RuntimeEnvironment.getApplication(), controller);
        assertTrue(controller.get().isPlaying());
        assertEquals(saved.getItem(2).url, controller.get().getCurrentItem().url);
    }

    @Test
    public void aSourceThatFailsIsReportedAsAnError()
    {
        // The shadow player throws this IOException when item 0's source is set, so the play must
        // end in an error broadcast and a stopped service.
        ShadowMediaPlayer.addException(DataSource.toDataSource(playlist.getItemUri(0)), new java.io.IOException("unreachable"));
        send(AudioService.ACTION_PLAY, 0);
        assertEquals(AudioService.BROADCAST_ERROR, broadcasts.last().getAction());
        assertTrue(controller.get().isStopped());
    }
}
