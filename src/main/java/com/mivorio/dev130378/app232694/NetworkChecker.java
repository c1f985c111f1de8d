package com.mivorio.dev130378.app232694;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/** Whether cached files can be used and whether downloads may start now. */
public class NetworkChecker
{
    private static volatile Context appContext;

    static void init(final Context context)
    {
        // The application context, so the static field holds no activity.
        appContext = context.getApplicationContext();
    }

    /** Cached files are usable: the storage they live on is mounted. */
    public static boolean isWifi()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static boolean isReady()
    {
        return isWifi();
    }

    /** The active network is connected; true until a context is known. */
    public static boolean isDownloadAllowed()
    {
        final Context context = appContext;
        if (context == null)
        {
            // Until init runs, downloads are never blocked.
            return true;
        }
        final NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // No active network gives false.
        return info != null && info.isConnected();
    }
}
