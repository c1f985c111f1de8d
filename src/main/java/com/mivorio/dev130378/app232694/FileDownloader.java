/*
 * Runs every request on IntentService's single worker thread, so downloads queue and run one after
 * another. A request is checked for an HTTP 200 status and an allowed MIME type, then streamed
 * into TO_PATH in 16 KiB chunks. DOWNLOADING is broadcast once before streaming, PROGRESS after
 * each chunk and DOWNLOADED at the end. CANCEL intents are recorded on the main thread in a set
 * that the worker checks between chunks. Any failure deletes the file at TO_PATH and broadcasts
 * ERROR with the exception's message.
 */
package com.mivorio.dev130378.app232694;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request at a time, and reports DOWNLOADING,
 * PROGRESS, DOWNLOADED, CANCELLED or ERROR as local broadcasts that echo AUDIO_CACHE_FILENAME.
 * The CANCEL action stops the download of its FROM_URI.
 */
public class FileDownloader extends IntentService
{
    private static final String P = "com.mivorio.dev130378.app232694.";
    private static final String BROADCAST = P + "FileDownloader.broadcast.";
    private static final String ACTION_CANCEL = P + "FileDownloader.action.CANCEL";
    private static final String FROM_URI = P + "extra.FROM_URI";
    private static final String TO_PATH = P + "extra.TO_PATH";

    /** Set on the main thread, read by the worker between chunks. */
    private final Set<String> cancelled = ConcurrentHashMap.newKeySet();

    public FileDownloader()
    {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId)
    {
        // This runs on the main thread as each intent arrives, before the intent joins the queue.
        // A CANCEL seen only in onHandleIntent would wait behind the very download it is meant to
        // stop.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
        {
            cancelled.add(intent.getStringExtra(FROM_URI));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent)
    {
        // CANCEL intents still reach the queue through super.onStartCommand. They were already
        // acted on, so they are skipped here.
        if (intent == null || ACTION_CANCEL.equals(intent.getAction()))
        {
            return;
        }
        final String fromUri = intent.getStringExtra(FROM_URI);
        final String toPath = intent.getStringExtra(TO_PATH);
        final File file = new File(toPath);
        HttpURLConnection connection = null;
        try
        {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            final String accept = intent.getStringExtra(P + "extra.ACCEPT_HEADER");
            if (accept != null)
            {
                connection.setRequestProperty("Accept", accept);
            }
            // Any status other than 200 goes to the catch below as an ERROR broadcast, before
            // anything is written.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
            {
                throw new IOException("HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage());
            }
            final String type = connection.getContentType();
            final ArrayList<String> unacceptable = intent.getStringArrayListExtra(P + "extra.UNACCEPTABLE_MIME_TYPES");
            // Only the media type before any ';' parameters is compared, trimmed and lower-cased:
            // 'Audio/MPEG; charset=x' is checked as 'audio/mpeg'. List entries must therefore be
            // lower case to match.
            if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim().toLowerCase()))
            {
                throw new IOException("Unacceptable content type " + type);
            }
            // This is -1 when the server sends no length. PROGRESS passes it on unchanged as
            // TOTAL_BYTES, so receivers must handle an unknown total.
            final long total = connection.getContentLengthLong();
            // Sent only after the status and type checks pass, so a rejected request gives ERROR
            // with no DOWNLOADING before it.
            send(reply(intent, "DOWNLOADING").putExtra(TO_PATH, toPath));
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file))
            {
                final byte[] buffer = new byte[16384];
                long done = 0;
                for (int n; (n = in.read(buffer)) > 0; )
                {
                    // remove both tests the flag and clears it, so one CANCEL stops one download.
                    // The check comes after a chunk is read and before it is written.
                    if (cancelled.remove(fromUri))
                    {
                        // The stream is closed before the delete so the file is released. The
                        // try-with-resources close that follows does nothing on a closed
                        // FileOutputStream, and the finally block still disconnects.
                        out.close();
                        file.delete();
                        send(reply(intent, "CANCELLED"));
                        return;
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    send(reply(intent, "PROGRESS").putExtra(TO_PATH, toPath).putExtra(P + "extra.PROGRESS_BYTES", done)
                            .putExtra(P + "extra.TOTAL_BYTES", total));
                }
            }
            // AUTOPLAY and AUTOPLAY_INTENT are copied from the request so the receiver can start
            // playback itself. AUTOPLAY is false when the request lacks it.
            send(reply(intent, "DOWNLOADED").putExtra(TO_PATH, toPath)
                    .putExtra(P + "extra.AUTOPLAY", intent.getBooleanExtra(P + "extra.AUTOPLAY", false))
                    .putExtra(P + "extra.AUTOPLAY_INTENT", (android.os.Parcelable) intent.getParcelableExtra(P + "extra.AUTOPLAY_INTENT")));
        }
        catch (IOException | RuntimeException ex)
        {
            // This covers failures both before and during streaming, such as a non-HTTP URL
            // failing the cast with ClassCastException. No partial file is left at TO_PATH.
            file.delete();
            send(reply(intent, "ERROR").putExtra(P + "extra.ERROR_MESSAGE", ex.getMessage()));
        }
        finally
        {
            if (connection != null)
            {
                connection.disconnect();
            }
        }
    }

    /** A reply broadcast with FROM_URI and AUDIO_CACHE_FILENAME echoed; the caller adds the rest. */
    private Intent reply(final Intent request, final String name)
    {
        // CATEGORY_DEFAULT is added, so a receiver's IntentFilter must list that category for the
        // broadcast to match.
        return new Intent(BROADCAST + name).addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(FROM_URI, request.getStringExtra(FROM_URI))
                .putExtra(P + "extra.AUDIO_CACHE_FILENAME", request.getStringExtra(P + "extra.AUDIO_CACHE_FILENAME"));
    }

    private void send(final Intent reply)
    {
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
