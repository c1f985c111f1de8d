package com.mivorio.dev130378.app232694;

/** How a screen prefers to play its tracks. */
public enum PlayerPreference
{
    /**
     * The only value, so every preference is STREAM.
     */
    STREAM
}
