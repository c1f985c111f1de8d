/*
 * Opens the Radio180383 screen and presses play before any row is tapped, then taps row 1 and
 * pauses it. It then opens the track info for row 0, a stream, and checks that the dialog shows no
 * stats text and that the screen kept that track's file entry in lastBadHtml.
 */
package com.mivorio.dev130378.app232694;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Radio180383Test
{
    /** Binds the service through its own binder cast, plays the first track when none is chosen, and remembers a stream whose status page failed. */
    @Test
    public void playsPausesAndRemembersAStreamWithoutStats()
    {
        final Screen<Radio180383> screen = new Screen<>(Radio180383.class, R.string.Radio180383_activity_title, R.array.Radio180383_track_files);
        final String[] titles = screen.app.getResources().getStringArray(R.array.Radio180383_track_titles);
        assertEquals(titles[1], screen.rowTitle(1));
        screen.click(R.id.play);
        // Pressing play with nothing chosen starts index 0.
        assertEquals(titles[0], screen.text(R.id.track_title));
        screen.tapRow(1);
        assertEquals(titles[1], screen.text(R.id.track_title));
        screen.click(R.id.pause);
        assertTrue(screen.audio.get().isPaused());
        assertEquals(View.VISIBLE, screen.activity.findViewById(R.id.play).getVisibility());

        screen.contextMenu(0, R.string.audio_context_menu_track_info);
        assertEquals(titles[0], Screen.dialogText(R.id.title_text));
        assertNull(Screen.dialogText(R.id.shoutcast_text));
        // lastBadHtml holds exactly the first entry of the track-files array.
        assertEquals(screen.app.getResources().getStringArray(R.array.Radio180383_track_files)[0], screen.activity.lastBadHtml);
    }
}
