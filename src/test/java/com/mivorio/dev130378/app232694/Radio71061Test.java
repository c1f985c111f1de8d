/*
 * Opens Radio71061 from the home screen and taps the second row, which must start playback and
 * show that row's title. It then opens track info for the same row. The dialog is expected to show
 * the title and the matching entry of the station's description array.
 */
package com.mivorio.dev130378.app232694;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Radio71061Test
{
    /** Takes taps and context menus through its own listener names, and reads a file's info with the file task. */
    @Test
    public void tapPlaysAndAFileShowsItsInfo()
    {
        final Screen<Radio71061> screen = new Screen<>(Radio71061.class, R.string.Radio71061_activity_title, R.array.Radio71061_track_files);
        final String[] titles = screen.app.getResources().getStringArray(R.array.Radio71061_track_titles);
        assertEquals(titles[1], screen.rowTitle(1));
        screen.tapRow(1);
        assertTrue(screen.audio.get().isPlaying());
        assertEquals(titles[1], screen.text(R.id.track_title));

        screen.contextMenu(1, R.string.audio_context_menu_track_info);
        assertEquals(titles[1], Screen.dialogText(R.id.title_text));
        // Descriptions are read by index from a resource array parallel to the titles, so row 1
        // pairs with description 1.
        assertEquals(screen.app.getResources().getStringArray(R.array.Radio71061_track_descriptions)[1], Screen.dialogText(R.id.description_text));
    }
}
