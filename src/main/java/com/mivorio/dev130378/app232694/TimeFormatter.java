package com.mivorio.dev130378.app232694;

import java.util.Locale;

/** Formats a play position. */
public class TimeFormatter
{
    /** "m:ss", or "h:mm:ss" from an hour on. */
    public static String format(final int ms)
    {
        // Integer division drops any partial second: 59 999 ms shows "0:59", and 3 661 000 ms
        // shows "1:01:01".
        final int seconds = ms / 1000;
        final int hours = seconds / 3600;
        return hours > 0 ? String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60)
                : String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
