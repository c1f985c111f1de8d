package com.mivorio.dev130378.app232694;

import android.content.Context;
import android.util.TypedValue;

/** The app's accent colour and name. */
public class AppUtils
{
    public static int getAccentColor(final Context context)
    {
        final TypedValue value = new TypedValue();
        // 0 when the theme does not define colorAccent, which as a colour is transparent black.
        return context.getTheme().resolveAttribute(android.R.attr.colorAccent, value, true) ? value.data : 0;
    }

    /** The app's name, as the share text names it. */
    public static String getAppName(final Context context, final int accentColor)
    {
        return context.getString(R.string.app_name);
    }
}
