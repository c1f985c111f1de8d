/*
 * Runs on the IntentService worker thread: it opens the named private file, parses it with
 * AudioCacheMap.read and registers the map with AudioCacheService under that file name, then
 * reports through a local broadcast. The action is the prefix plus LOADED, FILE_NOT_FOUND or
 * ERROR, and the file name and the caller's MERGE_AND_DELETE flag are copied back so a receiver
 * can tell which request finished.
 */
package com.mivorio.dev130378.app232694;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a cache index file (FILENAME, in the app's private files), registers its map under that
 * name and answers LOADED, FILE_NOT_FOUND or ERROR, echoing MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService
{
    private static final String P = "com.mivorio.dev130378.app232694.";

    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(final Intent intent)
    {
        final String filename = intent.getStringExtra(P + "extra.FILENAME");
        // Starts as success; a catch below overwrites it, and registration happens only when read
        // returns without throwing.
        String result = "LOADED";
        try (InputStream in = openFileInput(filename))
        {
            AudioCacheService.registerCacheMap(filename, AudioCacheMap.read(in));
        }
        catch (FileNotFoundException ex)
        {
            result = "FILE_NOT_FOUND";
        }
        catch (IOException ex)
        {
            // Also covers an unknown index version, which read reports as an IOException.
            result = "ERROR";
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(P + "AudioCacheLoader.broadcast." + result)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtra(P + "extra.FILENAME", filename)
                .putExtra(P + "extra.MERGE_AND_DELETE", intent.getBooleanExtra(P + "extra.MERGE_AND_DELETE", false)));
    }
}
