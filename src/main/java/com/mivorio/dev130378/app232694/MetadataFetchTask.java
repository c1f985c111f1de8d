/*
 * Derives the status page address from a stream URL and reads up to about 64 KiB of it, with
 * ten-second timeouts. It strips the HTML tags and parses the seven comma-separated fields into a
 * ListenerStats. The url and errorCode fields carry the request and the kind of failure from
 * doInBackground to onPostExecute. onPostExecute reports -1 for a failed read and -3 for a body it
 * cannot parse, and after either one passes on ListenerStats.empty().
 */
package com.mivorio.dev130378.app232694;

import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the listener stats of a live stream from its server's SHOUTcast v1 status page,
 * scheme://host:port/7.html, whose body is CUR,STATUS,PEAK,MAX,UNIQUE,BITRATE,SONGTITLE.
 */
public class MetadataFetchTask extends MetadataTask<String, ListenerStats>
{
    private String url;
    private int errorCode;

    public MetadataFetchTask(final MetadataCallback callback)
    {
        super(callback);
    }

    @Override
    protected ListenerStats doInBackground(final String... urls)
    {
        url = urls[0];
        final String body;
        try
        {
            final Uri stream = Uri.parse(url);
            // Only the scheme and the authority (host, port and any user info) are kept. The
            // stream's own path and query are replaced by /7.html.
            final HttpURLConnection connection = (HttpURLConnection) new URL(stream.getScheme() + "://" + stream.getEncodedAuthority() + "/7.html").openConnection();
            // v1 servers send the audio itself unless the client looks like a browser
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            try (InputStream in = connection.getInputStream())
            {
                final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                final byte[] buffer = new byte[4096];
                // The size is checked after each read, so reading stops once 64 KiB is reached.
                // The body then holds at most 65535 + 4096 bytes.
                for (int n; (n = in.read(buffer)) > 0 && bytes.size() < 65536; )
                {
                    bytes.write(buffer, 0, n);
                }
                body = bytes.toString("UTF-8");
            }
            finally
            {
                connection.disconnect();
            }
        }
        catch (IOException | RuntimeException ex)
        {
            errorCode = -1;
            return null;
        }
        try
        {
            // The limit of 7 keeps commas in the song title: '12,1,40,100,30,128,A, B' gives
            // current 12, online 1, peak 40, max 100, unique 30, bitrate 128 and title 'A, B'.
            final String[] values = body.replaceAll("<[^>]*>", "").trim().split(",", 7);
            final ListenerStats stats = new ListenerStats(values[6]);
            stats.currentListeners = Integer.parseInt(values[0].trim());
            stats.online = Integer.parseInt(values[1].trim());
            stats.peakListeners = Integer.parseInt(values[2].trim());
            stats.maxListeners = Integer.parseInt(values[3].trim());
            stats.uniqueListeners = Integer.parseInt(values[4].trim());
            stats.bitrate = Integer.parseInt(values[5].trim());
            return stats;
        }
        catch (RuntimeException ex)
        {
            // A body with fewer than seven fields, or with a count that is not a number, ends
            // here.
            errorCode = -3;
            return null;
        }
    }

    @Override
    protected void onPostExecute(final ListenerStats stats)
    {
        // This override takes the place of MetadataTask's, so this task never calls
        // onMetadataLoaded.
        if (stats == null)
        {
            callback.onError(url, errorCode);
        }
        callback.onStatsDownloaded(stats == null ? ListenerStats.empty() : stats);
    }
}
