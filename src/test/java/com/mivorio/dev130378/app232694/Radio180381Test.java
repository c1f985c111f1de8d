package com.mivorio.dev130378.app232694;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Radio180381Test
{
    /** Its tracks are all files, so the list is built from the arrays without the playlist manager. */
    @Test
    public void listOfFilesIsBuiltDirectlyAndATapPlays()
    {
        final Screen<Radio180381> screen = new Screen<>(Radio180381.class, R.string.Radio180381_activity_title, R.array.Radio180381_track_files);
        final String[] titles = screen.app.getResources().getStringArray(R.array.Radio180381_track_titles);
        // UNKNOWN shows this station never asked its playlist manager to load.
        assertEquals(PlaylistStatus.UNKNOWN, Radio180381_PlaylistManager.readStatus(screen.activity));
        assertEquals(titles[0], screen.rowTitle(0));
        assertEquals(titles[1], screen.rowTitle(1));
        screen.tapRow(1);
        assertTrue(screen.audio.get().isPlaying());
        assertEquals(titles[1], screen.text(R.id.track_title));
        // Prev from row 1 goes back to row 0.
        screen.click(R.id.prev);
        assertEquals(titles[0], screen.audio.get().getCurrentItem().title);
    }

    /** A track that the launching intent asked for plays once; a rotation after a pause leaves it paused. */
    @Test
    public void anAutoPlayTrackIsNotRestartedByARotation()
    {
        final Screen<Radio180381> screen = new Screen<>(Radio180381.class, R.string.Radio180381_activity_title, R.array.Radio180381_track_files);
        // The extra is added after the first creation, so only the recreated activity sees it. It
        // must then leave the paused track paused, not start it again.
        screen.activity.getIntent().putExtra("AutoPlayTrack", 1);
        screen.tapRow(1);
        screen.click(R.id.pause);
        screen.controller.recreate();
        screen.activity = screen.controller.get();
        screen.settle();
        assertTrue(screen.audio.get().isPaused());
    }
}
