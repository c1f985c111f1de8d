/*
 * Drives the Radio180384 station through Screen as a user would. It checks a row title, taps the
 * second row and presses next, then opens the track-info entry of the first row. No status server
 * is running during the lookup, so the dialog shows the title alone, hides the stats text, and the
 * activity keeps the stream's URL in lastBadHtml.
 */
package com.mivorio.dev130378.app232694;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Radio180384Test
{
    /** Builds its list with the builder form of the expander and falls back to the title when a stream has no stats. */
    @Test
    public void playsNextAndShowsTheTitleOfAStreamWithoutStats()
    {
        final Screen<Radio180384> screen = new Screen<>(Radio180384.class, R.string.Radio180384_activity_title, R.array.Radio180384_track_files);
        final String[] titles = screen.app.getResources().getStringArray(R.array.Radio180384_track_titles);
        assertEquals(titles[2], screen.rowTitle(2));
        screen.tapRow(1);
        // Next from row 1 lands on row 2, so both the player and the title view should now show
        // titles[2].
        screen.click(R.id.next);
        assertTrue(screen.audio.get().isPlaying());
        assertEquals(titles[2], screen.text(R.id.track_title));

        screen.contextMenu(0, R.string.audio_context_menu_track_info);
        assertEquals(titles[0], Screen.dialogText(R.id.title_text));
        // Null here means the stats view exists but is not shown, as Screen.dialogText reports
        // hidden views.
        assertNull(Screen.dialogText(R.id.shoutcast_text));
        assertEquals(screen.app.getResources().getStringArray(R.array.Radio180384_track_files)[0], screen.activity.lastBadHtml);
    }
}
