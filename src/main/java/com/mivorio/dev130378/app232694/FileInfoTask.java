/*
 * Reads title, artist, album, year and genre from a remote URL on a background thread. The result,
 * null when nothing could be read, reaches the callback's onMetadataLoaded through
 * MetadataTask.onPostExecute.
 */
package com.mivorio.dev130378.app232694;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads the tags of a remote file track. */
public class FileInfoTask extends MetadataTask<String, TrackMetadata>
{
    public FileInfoTask(final MetadataCallback callback)
    {
        super(callback);
    }

    @Override
    protected TrackMetadata doInBackground(final String... urls)
    {
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try
        {
            // The headers form of setDataSource is needed for an http URL; it is given an empty
            // map, so no extra headers are sent.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return readTags(retriever);
        }
        catch (RuntimeException ex)
        {
            // A bad URL or an unreadable source gives null, the same as a file with no tags.
            return null;
        }
        finally
        {
            AssetInfoTask.release(retriever);
        }
    }
}
