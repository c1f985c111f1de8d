package com.mivorio.dev130378.app232694;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/** Colours of a theme, for tinting the player controls to match the toolbar. */
public class ThemeUtils
{
    private static final int DEFAULT_TEXT_COLOR = 0xDFFFFFFF;

    /** The resource a theme attribute points at, or 0. */
    public static int resolveResourceId(final Context context, final int attr)
    {
        final TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    public static Context getThemedContext(final Context context, final int themeRes)
    {
        return new ContextThemeWrapper(context, themeRes);
    }

    public static int getTextColor(final Context context)
    {
        return color(context, android.R.attr.textColorPrimary, DEFAULT_TEXT_COLOR);
    }

    public static int getSecondaryColor(final Context context, final int fallback)
    {
        return color(context, android.R.attr.textColorSecondary, fallback);
    }

    private static int color(final Context context, final int attr, final int fallback)
    {
        final TypedArray values = context.obtainStyledAttributes(new int[] {attr});
        try
        {
            return values.getColor(0, fallback);
        }
        finally
        {
            values.recycle();
        }
    }
}
