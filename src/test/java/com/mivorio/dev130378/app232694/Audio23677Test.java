/*
 * Robolectric tests that drive the Audio23677 screen through a Screen helper, built with the
 * screen's title and track arrays, and then check the AudioService behind it. They cover tapping a
 * row to play and stepping with next and previous. They also cover the track-info entry for a
 * stream without statistics and the shuffle and repeat indicators and menu entries. The last test
 * sets a notification sound from a long press once storage permission is granted, with a local
 * StreamServer serving the file.
 */
package com.mivorio.dev130378.app232694;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import android.app.Dialog;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import shoutcast.StreamServer;

import java.io.InputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Audio23677Test
{
    private final Screen<Audio23677> screen = new Screen<>(Audio23677.class, R.string.Audio23677_activity_title, R.array.Audio23677_track_files);
    /**
     * The titles the rows should show, read from the same resources as the screen's list.
     */
    private final String[] titles = screen.app.getResources().getStringArray(R.array.Audio23677_track_titles);

    @Test
    public void playsStepsAndShowsTheTotalTime()
    {
        // A row title is read before any tap, so the list is shown even without playback.
        assertEquals(titles[1], screen.rowTitle(1));
        screen.tapRow(0);
        final AudioService service = screen.audio.get();
        assertTrue(service.isPlaying());
        assertEquals(titles[0], screen.text(R.id.track_title));
        // The total time is shown as minutes and seconds.
        assertEquals("1:00", screen.text(R.id.time_total));
        screen.click(R.id.next);
        assertEquals(titles[1], service.getCurrentItem().title);
        screen.click(R.id.prev);
        assertEquals(titles[0], service.getCurrentItem().title);
    }

    @Test
    public void aStreamWithoutStatsGivesAnAlertAndStillTheInfo()
    {
        screen.contextMenu(0, R.string.audio_context_menu_track_info);
        assertEquals(titles[0], Screen.dialogText(R.id.title_text));
        assertTrue(Screen.dialog().isShowing());
        final List<Dialog> shown = ShadowDialog.getShownDialogs();
        // The info dialog is the last one shown, so the alert about the missing statistics is the
        // one before it.
        final TextView alert = (TextView) shown.get(shown.size() - 2).findViewById(android.R.id.message);
        assertEquals(screen.app.getString(R.string.could_not_load_stream_information_verify_listen7_html_for_shoutcast_streams), alert.getText().toString());
    }

    @Test
    public void shuffleAndRepeatIndicatorsAndMenuSetTheModesAndRefreshKeepsTheTrack()
    {
        screen.tapRow(0);
        final AudioService service = screen.audio.get();
        screen.click(R.id.indicator_shuffle);
        assertEquals(Playlist.PlayOrder.SHUFFLE, service.getPlayOrder());
        assertEquals(screen.app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        // shuffled again until the order has changed; a tap then plays the row as it is shown
        while (service.getPlaylist().getItem(0).title.equals(titles[0]))
        {
            // Two taps per round leave the mode on SHUFFLE at the end of each round while the
            // order is drawn again.
            screen.click(R.id.indicator_shuffle);
            screen.click(R.id.indicator_shuffle);
        }
        // The title is read from the row as shown, so the tap is checked against what the user
        // sees and not against the unshuffled titles.
        final String shown = screen.rowTitle(0);
        screen.tapRow(0);
        assertEquals(shown, service.getCurrentItem().title);
        screen.click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        screen.menu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        screen.menu(R.id.shuffle_mode_off);
        assertEquals(Playlist.PlayOrder.SEQUENTIAL, service.getPlayOrder());
        // Refresh brings back the list in its own order, with the playing track still current
        screen.menu(R.id.refresh);
        // The current track is checked on the refreshed playlist itself.
        assertEquals(shown, service.getPlaylist().getCurrentItem().title);
    }

    /** The long press sets a file as the notification sound once storage access is granted. */
    @Test
    public void longPressSetsTheNotificationSound() throws Exception
    {
        // Marks external storage as mounted for the copy into the public folder.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The server runs only while the menu action is handled. The check below reads the copy
        // through the content resolver, not from the server.
        final StreamServer server = new StreamServer(StreamServer.DEFAULT_PORT, "").start();
        try
        {
            screen.contextMenu(1, R.string.audio_context_menu_notification_sound);
            assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(screen.activity).getLastRequestedPermission().requestedPermissions[0]);
            shadowOf(screen.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            // Hands the grant to the activity as the system would; a result of 0 is
            // PackageManager.PERMISSION_GRANTED.
            screen.activity.onRequestPermissionsResult(2, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {0});
            screen.settle();
        }
        finally
        {
            server.stop();
        }
        final Uri sound = RingtoneManager.getActualDefaultRingtoneUri(screen.app, RingtoneManager.TYPE_NOTIFICATION);
        try (InputStream in = screen.app.getContentResolver().openInputStream(sound))
        {
            // The stored sound must match the served bytes exactly.
            assertArrayEquals(StreamServer.tone(), in.readAllBytes());
        }
    }
}
