package com.mivorio.dev130378.app232694;

/** The tags of a track; a field is null where the file has no such tag. */
public class TrackMetadata
{
    /**
     * Plain public fields with no checks, so each one must be tested for null.
     */
    public String title, artist, album, year, genre;
}
