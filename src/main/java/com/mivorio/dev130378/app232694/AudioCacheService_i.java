/*
 * Declares what a bound client may call on the download cache: start, cancel or delete a download
 * by source URI, query records and file paths, update a record, and pick or merge index files.
 */
package com.mivorio.dev130378.app232694;

/** What a bound client can ask of the download cache. */
public interface AudioCacheService_i
{
    boolean download(String fromUri);

    void cancelDownload(String fromUri);

    boolean deleteItem(String fromUri);

    CacheItem getItem(String key);

    boolean isTracked(String key);

    boolean isInCache(String fromUri);

    String getFilePath(String fromUri);

    void setItemStatus(String fromUri, CacheItem.CacheState state);

    void setItemFlag(String fromUri, boolean flag);

    void setPlaybackPosition(String fromUri, int progress);

    void requestMergeAndDelete(String filename);

    void setCurrentFile(String filename);
}
