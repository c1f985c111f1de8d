/*
 * Exercises MetadataFetchTask and FileInfoTask against a callback that records each call in order.
 * Tasks run inline and the main looper is idled, so results are recorded by the time fetch or idle
 * returns. One test reads listener stats from StreamServer's status page after a full listen.
 * Another checks that a nonsense page and an unreachable server each produce an error and then
 * empty stats. A third reads remote file tags from the shadow metadata retriever.
 */
package com.mivorio.dev130378.app232694;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaMetadataRetriever;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import shoutcast.StreamServer;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest
{
    /** Records the calls in order, as a screen's callback would get them. */
    private final List<Object> calls = new ArrayList<>();
    /**
     * Errors are recorded as the URL and code joined by a space, so tests compare them as plain
     * strings.
     */
    private final MetadataCallback callback = new MetadataCallback()
    {
        @Override
        public void onStatsDownloaded(final ListenerStats stats)
        {
            calls.add(stats);
        }

        @Override
        public void onError(final String url, final int code)
        {
            calls.add(url + " " + code);
        }

        @Override
        public void onMetadataLoaded(final TrackMetadata metadata)
        {
            calls.add(metadata);
        }
    };

    @Before
    public void setUp()
    {
        // Without this the AsyncTasks would wait on a background executor and record nothing
        // before the asserts.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    private void fetch(final String url)
    {
        new MetadataFetchTask(callback).execute(url);
        // Idling delivers the task's result callbacks, which are posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void liveStreamStatsComeFromTheServersStatusPage() throws Exception
    {
        // The song title holds commas to check that everything after the sixth field is kept as
        // the title.
        final StreamServer server = new StreamServer(0, "Song, with, commas").start();
        final String stream = "http://127.0.0.1:" + server.port() + "/stream/Radio180380";
        try (InputStream listen = new URL(stream).openStream())
        {
            // Reading to the end makes the server count and release one listener: current goes up
            // to 1 and back to 0, peak and unique stay at 1.
            while (listen.read() >= 0)
            {
                // one listener hears the stream through
            }
        }
        fetch(stream);
        // The fetch has already finished, so the server can stop before the recorded stats are
        // checked.
        server.stop();
        final ListenerStats stats = (ListenerStats) calls.get(0);
        assertEquals(1, calls.size());
        // The status page always sends 1 in its second field, read here as the online flag.
        assertEquals(1, stats.online);
        // Zero because the only listener finished before the status page was read.
        assertEquals(0, stats.currentListeners);
        assertEquals(1, stats.peakListeners);
        assertEquals(1, stats.uniqueListeners);
        // The maximum of 32 and the bitrate of 64 are fixed in the server.
        assertEquals(32, stats.maxListeners);
        assertEquals(64, stats.bitrate);
        assertEquals("Song, with, commas", stats.getSongTitle());
    }

    @Test
    public void anUnreadableOrSenselessStatusPageGivesAnErrorThenNoStats() throws Exception
    {
        final HttpServer nonsense = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A 200 reply whose body has none of the comma-separated status fields.
        nonsense.createContext("/7.html", exchange -> {
            exchange.sendResponseHeaders(200, 5);
            exchange.getResponseBody().write("hello".getBytes("UTF-8"));
            exchange.close();
        });
        nonsense.start();
        // The stream path ends in ;stream.mp3, while the only handler is /7.html, so the fetched
        // body can only come from that status page.
        final String senseless = "http://127.0.0.1:" + nonsense.getAddress().getPort() + "/;stream.mp3";
        fetch(senseless);
        // After the stop, the second fetch cannot connect at all.
        nonsense.stop(0);
        fetch(senseless);
        // Expected codes: -3 for a page that cannot be parsed, -1 for a failed connection; each
        // error is followed by the shared empty stats instance.
        assertEquals(senseless + " -3", calls.get(0));
        assertSame(ListenerStats.empty(), calls.get(1));
        assertEquals(senseless + " -1", calls.get(2));
        assertSame(ListenerStats.empty(), calls.get(3));
    }

    @Test
    public void tagsOfARemoteFile()
    {
        // Nothing needs to listen on this port, since the shadow retriever answers from registered
        // metadata.
        final String url = "http://127.0.0.1:8765/files/Radio180380_1.wav";
        final DataSource source = DataSource.toDataSource(url, new HashMap<>());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
        new FileInfoTask(callback).execute(url);
        // A URL with no registered metadata is expected to pass null to onMetadataLoaded.
        new FileInfoTask(callback).execute("http://127.0.0.1:8765/files/untagged.wav");
        // One idle delivers both results in the order the tasks ran.
        shadowOf(Looper.getMainLooper()).idle();
        final TrackMetadata tags = (TrackMetadata) calls.get(0);
        assertEquals("The Band", tags.artist);
        assertEquals("2019", tags.year);
        // Tags that were not registered come back as null fields.
        assertEquals(null, tags.album);
        assertEquals(null, calls.get(1));
    }
}
