package com.mivorio.dev130378.app232694;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Audio23677Test
{
    private final Screen<Audio23677> screen = new Screen<>(Audio23677.class, R.string.Audio23677_activity_title, R.array.Audio23677_track_files);
    private final String[] titles = screen.app.getResources().getStringArray(R.array.Audio23677_track_titles);

    @Test
    public void playsStepsAndShowsTheTotalTime()
    {
        assertEquals(titles[1], screen.rowTitle(1));
        screen.tapRow(0);
        final AudioService service = screen.audio.get();
        assertTrue(service.isPlaying());
        assertEquals(titles[0], screen.text(R.id.track_title));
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
        final TextView alert = (TextView) shown.get(shown.size() - 2).findViewById(android.R.id.message);
        assertEquals(screen.app.getString(R.string.could_not_load_stream_information_verify_listen7_html_for_shoutcast_streams), alert.getText().toString());
    }

    @Test
    public void shuffleAndRepeatIndicatorsAndMenuSetTheModes()
    {
        screen.tapRow(0);
        final AudioService service = screen.audio.get();
        screen.click(R.id.indicator_shuffle);
        assertEquals(Playlist.PlayOrder.SHUFFLE, service.getPlayOrder());
        assertEquals(screen.app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        screen.click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        screen.menu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        screen.menu(R.id.shuffle_mode_off);
        assertEquals(Playlist.PlayOrder.SEQUENTIAL, service.getPlayOrder());
    }
}
