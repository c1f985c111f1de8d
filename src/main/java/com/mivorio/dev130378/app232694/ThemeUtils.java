package com.mivorio.dev130378.app232694;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/** Colours of a theme, for tinting the player controls to match the toolbar. */
public class ThemeUtils
{
    /**
     * Used only when the theme resolves no primary text colour.
     */
    private static final int DEFAULT_TEXT_COLOR = 0xDFFFFFFF;

    /** The resource a theme attribute points at, or 0. */
    public static int resolveResourceId(final Context context, final int attr)
    {
        final TypedValue value = new TypedValue();
        // Passing true follows references to the final value; an attribute the theme does not set
        // gives 0.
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

    /** The colour a theme attribute names, or 0. */
    public static int getAttrColor(final Context context, final int attr)
    {
        return color(context, attr, 0);
    }

    /** The text colour of a theme. */
    public static int getHighlightColor(final Context context, final int themeRes)
    {
        return getTextColor(getThemedContext(context, themeRes));
    }

    /** The text colour to use on a theme's colour: the theme's text colour is already that. */
    public static int getColorFromTheme(final int color)
    {
        return color;
    }

    /** The secondary colour for a text colour: the same at 70 % opacity. */
    public static int getTintColor(final int color, final int textColor)
    {
        // Keeps the RGB bits and scales only the alpha. The unsigned shift keeps alpha in 0..255,
        // e.g. 0xFF gives round(178.5) = 179 = 0xB3. The first argument is not read.
        return (textColor & 0x00FFFFFF) | (Math.round((textColor >>> 24) * 0.7f) << 24);
    }

    private static int color(final Context context, final int attr, final int fallback)
    {
        // With a single attribute, index 0 below is always that attribute.
        final TypedArray values = context.obtainStyledAttributes(new int[] {attr});
        try
        {
            return values.getColor(0, fallback);
        }
        finally
        {
            // Recycled in finally, so the array goes back even when getColor throws.
            values.recycle();
        }
    }
}
