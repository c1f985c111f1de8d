package com.mivorio.dev130378.app232694;

/** The type of the screens' cache-connection placeholder field, which is only ever set to null. */
public interface CacheCallbacks
{
}
