/*
 * Tests Radio180380_PlaylistManager by building it as an IntentService, running one intent
 * synchronously with handleIntent, and reading the result from the local broadcast it sends.
 * Action, broadcast and extra names are spelled out as strings built from two prefixes. One test
 * loads a file that does not exist yet, then expands the track arrays, saves the result and loads
 * it back. The other makes a saved file stale by moving its timestamp back, and then makes it
 * malformed.
 */
package com.mivorio.dev130378.app232694;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest
{
    /**
     * Prefix for the manager's action and broadcast names; EXTRA is the prefix for its extra keys.
     */
    private static final String PM = "com.mivorio.dev130378.app232694.Radio180380.PlaylistManager.";
    private static final String EXTRA = "com.mivorio.dev130378.app232694.PlaylistManager.extra.";
    private static final String FILE = "Radio180380_playlist.json";
    private final Context context = RuntimeEnvironment.getApplication();
    private final Broadcasts broadcasts = new Broadcasts(context, PM + "broadcast.PLAYLIST_LOADED",
            PM + "broadcast.PLAYLIST_NOT_LOADED", PM + "broadcast.PLAYLIST_EXPANDED", PM + "broadcast.PLAYLIST_SAVED", PM + "broadcast.ERROR");

    /**
     * The service runs synchronously here, so the broadcast it sends is waiting when
     * Broadcasts.last idles the looper.
     */
    private Intent run(final Intent intent)
    {
        Robolectric.buildIntentService(Radio180380_PlaylistManager.class, intent).create().handleIntent();
        return broadcasts.last();
    }

    /**
     * A null maxAge leaves out MAX_AGE_MILLISECS so the manager's own default applies; the stale
     * test depends on that.
     */
    private Intent load(final Long maxAge)
    {
        final Intent intent = new Intent(PM + "action.LOAD", null, context, Radio180380_PlaylistManager.class).putExtra(EXTRA + "FILENAME", FILE);
        return run(maxAge == null ? intent : intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge));
    }

    private void expandAndSave()
    {
        // Expand works on the manager's current playlist, so a bare list with id Radio180380 is
        // set first for the four resource arrays to fill.
        Radio180380_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("Radio180380", "Radio180380/radio_playlist").build());
        final Intent expand = new Intent(PM + "action.EXPAND", null, context, Radio180380_PlaylistManager.class)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Radio180380_track_files).putExtra(EXTRA + "TITLES_RES_ID", R.array.Radio180380_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Radio180380_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Radio180380_track_types)
                .putExtra(EXTRA + "FILENAME", FILE).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        // With SAVE_AFTER_EXPANDING the last broadcast is PLAYLIST_SAVED, and FILE now exists in
        // the app's file directory for the loads that follow.
        assertEquals(PM + "broadcast.PLAYLIST_SAVED", run(expand).getAction());
    }

    @Test
    public void missingFileIsNotLoadedThenExpandSaveAndLoadGiveTheTracks()
    {
        // 86 400 000 ms is one day (24 × 60 × 60 × 1000); the file has not been written yet, so
        // the status is NOT_FOUND whatever the age limit.
        final Intent notLoaded = load(86400000L);
        assertEquals(PM + "broadcast.PLAYLIST_NOT_LOADED", notLoaded.getAction());
        assertEquals("NOT_FOUND", notLoaded.getStringExtra(EXTRA + "STATUS"));

        expandAndSave();
        final Playlist expanded = Radio180380_PlaylistManager.getCurrentPlaylist();
        final String[] titles = context.getResources().getStringArray(R.array.Radio180380_track_titles);
        assertEquals(titles.length, expanded.size());
        assertEquals("Radio180380", expanded.folder);

        // Cleared so the assertions below can only pass if the list was read back from the file.
        Radio180380_PlaylistManager.setCurrentPlaylist(null);
        final Intent loaded = load(0L);
        assertEquals(PM + "broadcast.PLAYLIST_LOADED", loaded.getAction());
        assertEquals("Radio180380", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        final Playlist playlist = Radio180380_PlaylistManager.getCurrentPlaylist();
        assertEquals(titles.length, playlist.size());
        for (int i = 0; i < titles.length; i++)
        {
            assertEquals(titles[i], playlist.getItem(i).title);
            // URL and type have to survive the save and load, and titles must keep their order.
            assertEquals(expanded.getItem(i).url, playlist.getItem(i).url);
            assertEquals(expanded.getItem(i).type, playlist.getItem(i).type);
        }
        assertEquals(PlaylistStatus.FRESH, Radio180380_PlaylistManager.readStatus(new android.content.ContextWrapper(context)));
    }

    @Test
    public void fileOlderThanADayIsStaleAndAMalformedOneIsNotLoaded() throws Exception
    {
        expandAndSave();
        final File file = context.getFileStreamPath(FILE);
        final JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        // Two days back is 172 800 000 ms, older than the default limit, so a load without MAX_AGE
        // reports STALE.
        json.put("timestamp", System.currentTimeMillis() - 2 * 86400000L);
        Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
        final Intent stale = load(null);
        assertEquals(PM + "broadcast.PLAYLIST_NOT_LOADED", stale.getAction());
        assertEquals("STALE", stale.getStringExtra(EXTRA + "STATUS"));
        // The same two-day-old file loads with a max age of 0, so 0 turns the age check off; the
        // load at the top of the first test depends on that too.
        assertEquals(PM + "broadcast.PLAYLIST_LOADED", load(0L).getAction());

        // A truncated JSON document must give ERROR_LOADING rather than an empty list.
        Files.write(file.toPath(), "{\"items\": [".getBytes(StandardCharsets.UTF_8));
        final Intent malformed = load(0L);
        assertEquals(PM + "broadcast.PLAYLIST_NOT_LOADED", malformed.getAction());
        assertEquals("ERROR_LOADING", malformed.getStringExtra(EXTRA + "STATUS"));
    }
}
