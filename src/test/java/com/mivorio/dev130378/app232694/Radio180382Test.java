/*
 * Opens the Radio180382 screen, checks the status read through getStatus and the third row's
 * title, taps the first row and checks the service and the title view. It then expects the share
 * menu item to send "Listening to ", the title, a space and the current item's URL.
 */
package com.mivorio.dev130378.app232694;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Radio180382Test
{
    /** Its playlist manager hands the list over under its own names; an active player shares its now-playing text. */
    @Test
    public void expandedListPlaysAndSharesWhatIsPlaying()
    {
        final Screen<Radio180382> screen = new Screen<>(Radio180382.class, R.string.Radio180382_activity_title, R.array.Radio180382_track_files);
        final String[] titles = screen.app.getResources().getStringArray(R.array.Radio180382_track_titles);
        // SAVED means the list was expanded and written out when the screen opened.
        assertEquals(PlaylistStatus.SAVED, Radio180382_PlaylistManager.getStatus(screen.activity));
        assertEquals(titles[2], screen.rowTitle(2));
        screen.tapRow(0);
        assertTrue(screen.audio.get().isPlaying());
        assertEquals(titles[0], screen.text(R.id.track_title));
        screen.menu(R.id.share);
        final Intent share = shadowOf(screen.activity).getNextStartedActivity();
        assertEquals("Listening to " + titles[0] + " " + screen.audio.get().getCurrentItem().url, share.getStringExtra(Intent.EXTRA_TEXT));
    }
}
