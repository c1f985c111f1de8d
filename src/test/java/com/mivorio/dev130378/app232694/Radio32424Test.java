/*
 * Checks that tapping a Radio32424 row starts playback and shows the title, and that the
 * track-info dialog shows a remote file's artist and album tags. It also checks that a stream with
 * no reachable status page falls back to its title and is recorded in lastBadHtml. Tags come from
 * the shadowed MediaMetadataRetriever, registered before the menu entry is picked.
 */
package com.mivorio.dev130378.app232694;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.media.MediaMetadataRetriever;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class Radio32424Test
{
    /**
     * JUnit makes a new instance for each test method, so each test opens its own screen from the
     * home screen.
     */
    private final Screen<Radio32424> screen = new Screen<>(Radio32424.class, R.string.Radio32424_activity_title, R.array.Radio32424_track_files);
    private final String[] titles = screen.app.getResources().getStringArray(R.array.Radio32424_track_titles);
    private final String[] files = screen.app.getResources().getStringArray(R.array.Radio32424_track_files);

    @Test
    public void tapPlaysAndAFileShowsItsTags()
    {
        screen.tapRow(1);
        assertTrue(screen.audio.get().isPlaying());
        assertEquals(titles[1], screen.text(R.id.track_title));

        // Registered under the file's URL with an empty header map; the shadow retriever returns
        // these values only for a data source equal to this one.
        final DataSource file = DataSource.toDataSource(files[1], new HashMap<>());
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Live Sessions");
        // Row 1 is the file entry, whose info comes from its tags rather than from a status page.
        screen.contextMenu(1, R.string.audio_context_menu_track_info);
        assertEquals(titles[1], Screen.dialogText(R.id.title_text));
        assertEquals("The Band", Screen.dialogText(R.id.artist_text));
        assertEquals("Live Sessions", Screen.dialogText(R.id.album_text));
    }

    @Test
    public void aStreamWithoutStatsShowsItsTitleAndIsRemembered()
    {
        screen.contextMenu(0, R.string.audio_context_menu_track_info);
        assertEquals(titles[0], Screen.dialogText(R.id.title_text));
        // The stats view is hidden because no server answers for the stream, so only the title is
        // shown.
        assertNull(Screen.dialogText(R.id.shoutcast_text));
        assertEquals(files[0], screen.activity.lastBadHtml);
    }
}
