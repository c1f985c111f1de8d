/*
 * Plays the first Radio32428 row, stops it, then opens track info while a local status server
 * runs. With the server stopped, the dialog text is checked. The lookup finishes inside
 * contextMenu because Screen runs tasks inline and idles the main looper, so stopping the server
 * before the asserts does not affect them.
 */
package com.mivorio.dev130378.app232694;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import shoutcast.StreamServer;

@RunWith(RobolectricTestRunner.class)
public class Radio32428Test
{
    /** Plays, stops, and shows a live stream's stats through its own track-info callbacks. */
    @Test
    public void playsStopsAndShowsLiveStats() throws Exception
    {
        final Screen<Radio32428> screen = new Screen<>(Radio32428.class, R.string.Radio32428_activity_title, R.array.Radio32428_track_files);
        final String[] titles = screen.app.getResources().getStringArray(R.array.Radio32428_track_titles);
        assertEquals(titles[1], screen.rowTitle(1));
        screen.tapRow(0);
        assertEquals(titles[0], screen.text(R.id.track_title));
        screen.click(R.id.stop);
        assertTrue(screen.audio.get().isStopped());

        // Uses the fixed default port rather than a free one, so the station's own stream URL
        // reaches this server.
        final StreamServer server = new StreamServer(StreamServer.DEFAULT_PORT, "Night show").start();
        try
        {
            screen.contextMenu(0, R.string.audio_context_menu_track_info);
        }
        finally
        {
            // Stopped in finally so the port is freed even if the menu step throws.
            server.stop();
        }
        // The dialog joins the track title and the status page's song title with a blank line
        // between them.
        assertEquals(titles[0] + "\n\nNight show", Screen.dialogText(R.id.title_text));
        // The server always reports a 64 kbps bitrate on its status page.
        assertTrue(Screen.dialogText(R.id.shoutcast_text).contains("Bitrate: 64 kbps"));
    }
}
