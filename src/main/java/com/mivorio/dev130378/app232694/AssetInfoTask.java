/*
 * Reads the tags of one asset track off the main thread: the descriptor is handed to a
 * MediaMetadataRetriever, the superclass's readTags turns it into TrackMetadata, and any failure
 * yields null.
 */
package com.mivorio.dev130378.app232694;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of an asset track. */
public class AssetInfoTask extends MetadataTask<AssetFileDescriptor, TrackMetadata>
{
    public AssetInfoTask(final MetadataCallback callback)
    {
        super(callback);
    }

    @Override
    protected TrackMetadata doInBackground(final AssetFileDescriptor... files)
    {
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        // Only files[0] is read; try-with-resources closes it on every path, and an empty array or
        // null descriptor ends in the catch below.
        try (AssetFileDescriptor afd = files[0])
        {
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return readTags(retriever);
        }
        catch (IOException | RuntimeException ex)
        {
            return null;
        }
        finally
        {
            release(retriever);
        }
    }

    /**
     * Catches the IOException that release declares, so the call can sit in a finally block.
     */
    static void release(final MediaMetadataRetriever retriever)
    {
        try
        {
            retriever.release();
        }
        catch (IOException ex)
        {
            // nothing left to free
        }
    }
}
