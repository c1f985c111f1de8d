package com.mivorio.dev130378.app232694;

/** Progress of a playlist manager's LOAD, EXPAND and SAVE steps. The names are stored in prefs. */
public enum PlaylistStatus
{
    /**
     * Renaming a constant makes readStatus throw for a stored old name.
     */
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
