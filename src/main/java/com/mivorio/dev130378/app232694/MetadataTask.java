package com.mivorio.dev130378.app232694;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/** A track-info task; its result goes to the callback on the UI thread unless it is cancelled. */
public abstract class MetadataTask<P, R> extends AsyncTask<P, Void, R>
{
    protected final MetadataCallback callback;

    MetadataTask(final MetadataCallback callback)
    {
        this.callback = callback;
    }

    /** The retriever's tags, or null when it has none. */
    static TrackMetadata readTags(final MediaMetadataRetriever retriever)
    {
        final TrackMetadata tags = new TrackMetadata();
        tags.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        tags.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        tags.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        tags.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        tags.genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
        // Only all five keys absent counts as no tags. If any one is present, the object is kept
        // and the others stay null.
        final boolean none = tags.title == null && tags.artist == null && tags.album == null && tags.year == null && tags.genre == null;
        return none ? null : tags;
    }

    @Override
    protected void onPostExecute(final R result)
    {
        // The cast holds only when the result is TrackMetadata. Other result types need their own
        // onPostExecute, as MetadataFetchTask has.
        callback.onMetadataLoaded((TrackMetadata) result);
    }
}
