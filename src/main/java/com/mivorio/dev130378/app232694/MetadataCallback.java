package com.mivorio.dev130378.app232694;

/** Told on the UI thread what a track-info task found. */
public interface MetadataCallback
{
    /** A live stream's listener stats; ListenerStats.empty() when there are none. */
    void onStatsDownloaded(ListenerStats stats);

    /**
     * The stream's status page could not be had: code -1 when it could not be read, -3 when it
     * made no sense. onStatsDownloaded(ListenerStats.empty()) follows.
     */
    void onError(String url, int code);

    /** The tags of an asset or a remote file; null when it has none. */
    void onMetadataLoaded(TrackMetadata metadata);
}
