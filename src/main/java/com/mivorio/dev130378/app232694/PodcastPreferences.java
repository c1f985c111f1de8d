/*
 * Reads the player setting stored as an enum name under "preference" in the private "player"
 * prefs, defaulting to STREAM.
 */
package com.mivorio.dev130378.app232694;

import android.content.Context;

/** The user's player settings. */
public class PodcastPreferences
{
    public static PlayerPreference getPlayerPreference(final Context context)
    {
        return PlayerPreference.valueOf(context.getSharedPreferences("player", Context.MODE_PRIVATE)
                .getString("preference", PlayerPreference.STREAM.name()));
    }
}
