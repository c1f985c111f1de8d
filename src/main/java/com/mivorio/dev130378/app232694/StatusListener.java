package com.mivorio.dev130378.app232694;

/** Told of every status change of a cache record. */
public interface StatusListener
{
    /**
     * Called with the record's key and the state it has just entered.
     */
    void onStatusChanged(String key, CacheItem.CacheState newStatus);
}
