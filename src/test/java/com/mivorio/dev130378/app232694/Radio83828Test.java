/*
 * Opens Radio83828 and checks that its playlist was saved while the screen loaded. It then plays
 * the first row and steps next and previous. After next, the title view and playing state are
 * checked. After previous, the audio service's current item is read directly.
 */
package com.mivorio.dev130378.app232694;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Radio83828Test
{
    /** Loads through the playlist manager renamed for it, and steps with its own previous and next. */
    @Test
    public void expandedListPlaysAndSteps()
    {
        final Screen<Radio83828> screen = new Screen<>(Radio83828.class, R.string.Radio83828_activity_title, R.array.Radio83828_track_files);
        final String[] titles = screen.app.getResources().getStringArray(R.array.Radio83828_track_titles);
        // The status is read only after Screen's constructor has settled, once the playlist load
        // has run.
        assertEquals(PlaylistStatus.SAVED, Radio83828_PlaylistManager.readStatus(screen.activity));
        assertEquals(titles[1], screen.rowTitle(1));
        screen.tapRow(0);
        screen.click(R.id.next);
        assertTrue(screen.audio.get().isPlaying());
        assertEquals(titles[1], screen.text(R.id.track_title));
        screen.click(R.id.prev);
        // Previous after next returns to the first item; the service's item is checked rather than
        // the title view.
        assertEquals(titles[0], screen.audio.get().getCurrentItem().title);
    }
}
