/*
 * Records one finished download in a cache index file on a worker thread, under a foreground
 * notification. It uses the map already registered with AudioCacheService for that file name, or
 * else reads the file, marks the key as cached and DOWNLOADED at the given path, writes the map
 * through AudioCacheSaver.save and broadcasts SAVED or ERROR with the key.
 */
package com.mivorio.dev130378.app232694;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * A foreground service that records a finished download (KEY, PATH) in a cache index file other
 * than the current one (AUDIO_CACHE_FILENAME) and answers SAVED, echoing AUTOPLAY and
 * AUTOPLAY_INTENT, or ERROR.
 */
public class AudioCacheUpdater extends IntentService
{
    private static final String P = "com.mivorio.dev130378.app232694.";

    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        AudioCacheSaver.startForeground(this, 3);
    }

    @Override
    protected void onHandleIntent(final Intent intent)
    {
        // Any other action is ignored and sends no reply.
        if (!(P + "AudioCacheUpdater.action.SET_DOWNLOADED").equals(intent.getAction()))
        {
            return;
        }
        final String filename = intent.getStringExtra(P + "extra.AUDIO_CACHE_FILENAME");
        final String key = intent.getStringExtra(P + "extra.KEY");
        final String path = intent.getStringExtra(P + "extra.PATH");
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        if (map == null)
        {
            try (InputStream in = openFileInput(filename))
            {
                map = AudioCacheMap.read(in);
            }
            catch (FileNotFoundException ex)
            {
                // A missing file starts a fresh empty index, so the first download is still saved.
                map = new AudioCacheMap(null);
            }
            catch (IOException ex)
            {
                // An unreadable file leaves map null; save then returns false without opening the
                // file, so the reply is ERROR and the file stays as it was.
                map = null;
            }
        }
        final Intent reply = new Intent().addCategory(Intent.CATEGORY_DEFAULT).putExtra(P + "extra.KEY", key);
        if (map != null)
        {
            // Path and flag come before the state, so a status listener on a registered map sees
            // the record already complete.
            map.setFilePath(key, path);
            map.setFlag(key, true);
            map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
        }
        if (AudioCacheSaver.save(this, filename, map))
        {
            reply.setAction(P + "AudioCacheUpdater.broadcast.SAVED").putExtra(P + "extra.PATH", path)
                    .putExtra(P + "extra.AUTOPLAY", intent.getBooleanExtra(P + "extra.AUTOPLAY", false))
                    .putExtra(P + "extra.AUTOPLAY_INTENT", (Parcelable) intent.getParcelableExtra(P + "extra.AUTOPLAY_INTENT"));
        }
        else
        {
            reply.setAction(P + "AudioCacheUpdater.broadcast.ERROR");
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
