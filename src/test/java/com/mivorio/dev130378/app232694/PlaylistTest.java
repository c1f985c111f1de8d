/*
 * Tests Playlist's navigation on a three-item list built straight from arrays: URLs a, b and c,
 * titles A, B and C, empty descriptions and type "file". The first test walks next and previous
 * through each repeat mode. The second checks that shuffle never repeats the current item. The
 * third checks isExpandable against the resource arrays.
 */
package com.mivorio.dev130378.app232694;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest
{
    /**
     * Being an instance field, the list is rebuilt for each test, so a repeat mode or play order
     * set in one test does not reach another.
     */
    private final Playlist playlist = new Playlist.PlaylistExpander("Radio180380", "Radio180380/list").addTracks(new String[] {"a", "b", "c"},
            new String[] {"A", "B", "C"}, new String[] {"", "", ""}, new String[] {"file", "file", "file"}).build();

    @Test
    public void nextAndPreviousFollowTheRepeatMode()
    {
        // A new list has no current item yet, so a manual next goes to index 0.
        assertTrue(playlist.next(Playlist.Advance.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
        playlist.setCurrentIndex(2);
        // By default an automatic advance stops at the last index: next returns false and the
        // index stays at 2.
        assertFalse(playlist.next(Playlist.Advance.AUTOMATIC));
        assertEquals(2, playlist.getCurrentIndex());
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(playlist.next(Playlist.Advance.AUTOMATIC));
        assertEquals(0, playlist.getCurrentIndex());
        // ALL_TRACKS wraps both ways: an automatic next goes from 2 to 0, and previous goes from 0
        // back to 2.
        assertTrue(playlist.previous());
        assertEquals(2, playlist.getCurrentIndex());
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(playlist.next(Playlist.Advance.AUTOMATIC));
        assertEquals(2, playlist.getCurrentIndex());
        playlist.setCurrentIndex(0);
        // ONE_TRACK repeats only on automatic advance; a manual next from 0 still goes to 1.
        assertTrue(playlist.next(Playlist.Advance.MANUAL));
        assertEquals(1, playlist.getCurrentIndex());
    }

    @Test
    public void shuffleNeverRepeatsTheCurrentTrack()
    {
        playlist.playOrder = Playlist.PlayOrder.SHUFFLE;
        playlist.setCurrentIndex(1);
        // Twenty manual steps among three items under SHUFFLE; each must leave the current index.
        for (int i = 0; i < 20; i++)
        {
            final int before = playlist.getCurrentIndex();
            assertTrue(playlist.next(Playlist.Advance.MANUAL));
            assertNotEquals(before, playlist.getCurrentIndex());
        }
        final AudioItem current = playlist.getCurrentItem();
        // Reshuffling keeps the current item current.
        playlist.shuffle();
        assertEquals(current, playlist.getCurrentItem());
    }

    @Test
    public void onlyAListWithALiveStreamIsExpandable()
    {
        assertTrue(Playlist.isExpandable(RuntimeEnvironment.getApplication(), R.array.Radio180380_track_types, R.array.Radio180380_track_files));
        assertFalse(Playlist.isExpandable(RuntimeEnvironment.getApplication(), R.array.Radio180381_track_types, R.array.Radio180381_track_files));
        // Resource id 0 for both arrays must give false rather than fail.
        assertFalse(Playlist.isExpandable(RuntimeEnvironment.getApplication(), 0, 0));
    }
}
