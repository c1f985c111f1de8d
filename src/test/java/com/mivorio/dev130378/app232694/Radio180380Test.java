/*
 * Tests the Radio180380 screen from the user's side through the Screen helper, which the tests use
 * to tap rows, click transport buttons, pick option and context menu items, and read the
 * track-info dialog. The service the screen is bound to is read through screen.audio, so each
 * action can be checked both in the views and in the service. The track-info test starts a local
 * stream server so the live stream's stats can be fetched. It then asks a fresh screen about a
 * file track whose tags were registered with the shadow metadata retriever.
 */
package com.mivorio.dev130378.app232694;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import shoutcast.StreamServer;

import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class Radio180380Test
{
    /**
     * A new Screen, and so a new activity and service, for each test.
     */
    private final Screen<Radio180380> screen = new Screen<>(Radio180380.class, R.string.Radio180380_activity_title, R.array.Radio180380_track_files);
    private final String[] titles = screen.app.getResources().getStringArray(R.array.Radio180380_track_titles);

    @Test
    public void listShowsTheTracksAndATapPlaysOne()
    {
        for (int i = 0; i < titles.length; i++)
        {
            assertEquals(titles[i], screen.rowTitle(i));
        }
        screen.tapRow(1);
        final AudioService service = screen.audio.get();
        assertTrue(service.isPlaying());
        assertEquals(titles[1], service.getCurrentItem().title);
        assertEquals(titles[1], screen.text(R.id.track_title));
        // While a track plays, the play button is hidden and pause is shown; stopping or pausing
        // brings play back.
        assertEquals(View.GONE, screen.activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, screen.activity.findViewById(R.id.pause).getVisibility());
        assertTrue(screen.row(1).isActivated());
    }

    @Test
    public void transportButtonsDriveTheService()
    {
        final AudioService service = screen.audio.get();
        screen.tapRow(1);
        screen.click(R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, screen.activity.findViewById(R.id.play).getVisibility());
        // Next and prev move one step from the tapped row, 1 to 2 and back to 1, and the title
        // view follows the service.
        screen.click(R.id.next);
        assertEquals(titles[2], service.getCurrentItem().title);
        assertEquals(titles[2], screen.text(R.id.track_title));
        screen.click(R.id.prev);
        assertEquals(titles[1], service.getCurrentItem().title);
        screen.click(R.id.stop);
        assertTrue(service.isStopped());
        assertEquals(View.VISIBLE, screen.activity.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void optionsMenuSharesRefreshesSetsModesAndStops()
    {
        final AudioService service = screen.audio.get();
        screen.tapRow(1);
        screen.menu(R.id.share);
        final Intent share = shadowOf(screen.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The share text is "Listening to ", the current title, a space and the current item's
        // URL.
        assertEquals("Listening to " + titles[1] + " " + service.getCurrentItem().url, share.getStringExtra(Intent.EXTRA_TEXT));

        screen.menu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        screen.menu(R.id.shuffle_mode_on);
        assertEquals(Playlist.PlayOrder.SHUFFLE, service.getPlayOrder());
        screen.menu(R.id.stop);
        assertTrue(service.isStopped());
        // After the stop there is no current track, so asking to go to it shows the
        // no_current_track toast.
        screen.menu(R.id.goto_current_track);
        assertEquals(screen.app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

        // Refresh rebuilds and saves the list; the shuffle order chosen earlier through the menu
        // is still set on the new list.
        screen.menu(R.id.refresh);
        assertEquals(PlaylistStatus.SAVED, Radio180380_PlaylistManager.readStatus(screen.activity));
        assertEquals(titles.length, Radio180380_PlaylistManager.getCurrentPlaylist().size());
        assertEquals(Playlist.PlayOrder.SHUFFLE, Radio180380_PlaylistManager.getCurrentPlaylist().playOrder);
    }

    @Test
    public void trackInfoShowsLiveStatsOrTheFileTags() throws Exception
    {
        // The server is stopped in the finally block so its port is released even when opening the
        // dialog throws.
        final StreamServer server = new StreamServer(StreamServer.DEFAULT_PORT, "Song, with commas").start();
        try
        {
            screen.contextMenu(0, R.string.audio_context_menu_track_info);
        }
        finally
        {
            server.stop();
        }
        // For the live stream the title line is the item title, a blank line, then the song title
        // reported by the server, commas kept.
        assertEquals(titles[0] + "\n\nSong, with commas", Screen.dialogText(R.id.title_text));
        assertTrue(Screen.dialogText(R.id.shoutcast_text).startsWith("On air\nListeners: 0 (0 unique)\nPeak listeners: 0\nMaximum listeners: 32"));

        // Robolectric prepares a managed dialog only when it creates it, so the file's info is asked for on a new screen
        final String file = screen.app.getResources().getStringArray(R.array.Radio180380_track_files)[1];
        // Tags are registered under the file path of track 1, the row the fresh screen asks about.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(file, new HashMap<>()), MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        final Screen<Radio180380> again = new Screen<>(Radio180380.class, R.string.Radio180380_activity_title, R.array.Radio180380_track_files);
        again.contextMenu(1, R.string.audio_context_menu_track_info);
        assertEquals(titles[1], Screen.dialogText(R.id.title_text));
        assertEquals("The Band", Screen.dialogText(R.id.artist_text));
        assertEquals(screen.app.getResources().getStringArray(R.array.Radio180380_track_descriptions)[1], Screen.dialogText(R.id.description_text));
        // A file track shows no stream stats text.
        assertNull(Screen.dialogText(R.id.shoutcast_text));
    }

    @Test
    public void contextMenuSharesTheTrack()
    {
        screen.contextMenu(2, R.string.audio_context_menu_share);
        final Intent share = shadowOf(screen.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(titles[2]));
    }

    @Test
    public void upGoesToTheHomeScreen()
    {
        screen.menu(android.R.id.home);
        final Intent up = shadowOf(screen.activity).getNextStartedActivity();
        assertEquals(Activity000.class.getName(), up.getComponent().getClassName());
        // Up starts Activity000 and finishes this screen.
        assertTrue(screen.activity.isFinishing());
    }

    @Test
    public void rotationKeepsTheTrackInfoDialog()
    {
        screen.contextMenu(1, R.string.audio_context_menu_track_info);
        // recreate builds a new activity instance, so the reference is replaced and the screen
        // settled before the dialog is checked.
        screen.controller.recreate();
        screen.activity = screen.controller.get();
        screen.settle();
        assertTrue(Screen.dialog().isShowing());
        assertEquals(titles[1], Screen.dialogText(R.id.title_text));
    }
}
