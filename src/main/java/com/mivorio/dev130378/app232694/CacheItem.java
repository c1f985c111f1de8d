package com.mivorio.dev130378.app232694;

/** The download cache's record of one source URI. */
public class CacheItem
{
    /** The names are sent in STATUS_CHANGE broadcasts and saved in the cache index file. */
    public enum CacheState
    {
        /**
         * Renaming a constant stops saved index entries and receivers from matching the old names.
         */
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR
    }

    public String key;
    /** Local path of the downloaded copy. */
    public String fileName = "";
    /** A complete local copy is recorded. */
    public boolean cached;
    public CacheState state = CacheState.NONE;
    /** Playback position to resume from, in ms. */
    public int progress;

    public static CacheItem createDefault()
    {
        return new CacheItem();
    }
}
