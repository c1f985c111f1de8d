package com.mivorio.dev130378.app232694;

import android.util.Log;

/**
 * Stand-in for the analytics service, which is not rebuilt here: events only go to the log.
 */
public class Analytics
{
    private static final String TAG = "Analytics";

    public static void trackEvent(final String category, final String action, final String label)
    {
        // A null argument prints as "null"; the bars keep the three fields apart in the log line.
        Log.d(TAG, "event " + category + "|" + action + "|" + label);
    }

    public static void logAction(final String category, final String action, final String label)
    {
        Log.d(TAG, "action " + category + "|" + action + "|" + label);
    }
}
