package com.mivorio.dev130378.app232694;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not rebuilt here: no ad is loaded and the ad slot stays
 * empty.
 */
public class AdHelper
{
    /**
     * The layout is never touched, so it keeps whatever the caller put in it.
     */
    public static void loadContentAd(final Activity activity, final LinearLayout layout)
    {
    }

    public static void refresh()
    {
    }
}
