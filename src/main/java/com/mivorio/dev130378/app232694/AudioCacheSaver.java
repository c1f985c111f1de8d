package com.mivorio.dev130378.app232694;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A foreground service that writes the map registered under FILENAME to that private file and
 * answers SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService
{
    private static final String P = "com.mivorio.dev130378.app232694.";

    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Id 2 keeps this notification apart from the updater's (3) and playback's (1).
        startForeground(this, 2);
    }

    /** Started with startForegroundService, the cache's helpers show a notification while they run. */
    static void startForeground(final android.app.Service service, final int id)
    {
        // The support builder takes the channel id and ignores it before API 26.
        service.startForeground(id, new NotificationCompat.Builder(service, "audio_cache")
                .setContentTitle(service.getString(R.string.status_saving_cache))
                .setSmallIcon(android.R.drawable.stat_sys_download_done).build());
    }

    /** Writes the map to the private file; false when there is no map or the write fails. */
    static boolean save(final Context context, final String filename, final AudioCacheMap map)
    {
        if (map == null)
        {
            return false;
        }
        // MODE_PRIVATE truncates any earlier index before the map is written.
        try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE))
        {
            map.write(out);
            return true;
        }
        catch (IOException ex)
        {
            return false;
        }
    }

    @Override
    protected void onHandleIntent(final Intent intent)
    {
        final String filename = intent.getStringExtra(P + "extra.FILENAME");
        // Only the map registered in memory is saved; with none registered nothing is written and
        // ERROR is sent.
        final boolean saved = save(this, filename, AudioCacheService.getCacheMap(filename));
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(P + "AudioCacheSaver.broadcast." + (saved ? "SAVED" : "ERROR"))
                .addCategory(Intent.CATEGORY_DEFAULT).putExtra(P + "extra.FILENAME", filename));
    }
}
