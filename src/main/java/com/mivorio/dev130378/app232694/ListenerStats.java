package com.mivorio.dev130378.app232694;

/** What a SHOUTcast v1 server's status page (7.html) tells of a live stream. */
public class ListenerStats
{
    /**
     * Shared by every caller and compared by identity, so its public fields must never be changed.
     */
    private static final ListenerStats EMPTY = new ListenerStats("");

    /** Non-zero while the source is on air. */
    public int online;
    public int currentListeners, uniqueListeners, peakListeners, maxListeners, bitrate;
    private final String songTitle;

    ListenerStats(final String songTitle)
    {
        this.songTitle = songTitle;
    }

    /** "No data"; callers compare with it by identity. */
    public static ListenerStats empty()
    {
        return EMPTY;
    }

    public String getSongTitle()
    {
        return songTitle;
    }
}
