/*
 * Handles one intent per call on the IntentService's worker thread. It opens the track's bytes
 * from an asset, the download cache or the network, and registers a media store row for them in
 * the public folder that matches the sound type. It then makes that row's URI the default sound
 * for the type. From Android 10 the row is inserted first and the bytes are streamed into it;
 * before that the file is written by path and the row points at it. The outcome, success or a
 * caught failure, is reported as a local broadcast.
 */
package com.mivorio.dev130378.app232694;

import android.app.IntentService;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track into the public Ringtones, Notifications or Alarms folder through the media
 * store and makes it the default sound of RINGTONE_TYPE (RingtoneManager's 1, 2 or 4). Answers
 * RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService
{
    /**
     * Prefix of the extras read here and of the answer actions, such as P + "RINGTONE_SET".
     */
    private static final String P = "com.mivorio.dev130378.app232694.SetRingtoneService.";

    public SetRingtoneService()
    {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(final Intent intent)
    {
        String result = "RINGTONE_SET";
        try
        {
            final AudioItem item = intent.getParcelableExtra(P + "AUDIO_ITEM");
            final String folder = intent.getStringExtra(P + "AUDIO_FOLDER");
            final int type = intent.getIntExtra(P + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
            // For example, RINGTONE_TYPE 2 (TYPE_NOTIFICATION) picks the Notifications folder; any
            // type other than 2 or 4 falls back to Ringtones.
            final String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
            // The name is the URL's last segment, for example "b.wav" for .../files/b.wav. It
            // names the new file and is used to find older rows.
            final String name = Uri.parse(item.url).getLastPathSegment();
            final Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            final ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // The MIME type is looked up from the name's extension, so a name without a known
            // extension leaves it null.
            values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name)));
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            final String where;
            final String[] whereArgs;
            // Stays null from Android 10 on; later steps use it to tell the two storage paths
            // apart.
            File file = null;
            // The source is opened before the media store is touched, so an unreachable track
            // fails with nothing deleted or inserted. It is closed on every exit.
            try (InputStream in = open(item, folder))
            {
                if (Build.VERSION.SDK_INT >= 29)
                {
                    // the media store writes the file into the public folder itself
                    values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                    values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory + "/");
                    where = MediaStore.MediaColumns.DISPLAY_NAME + "=? AND " + MediaStore.MediaColumns.RELATIVE_PATH + "=?";
                    whereArgs = new String[] {name, directory + "/"};
                }
                else
                {
                    final File dir = Environment.getExternalStoragePublicDirectory(directory);
                    dir.mkdirs();
                    file = new File(dir, name);
                    values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                    where = MediaStore.MediaColumns.DATA + "=?";
                    whereArgs = new String[] {file.getAbsolutePath()};
                }
                // a sound set before from the same file is replaced
                try (Cursor old = getContentResolver().query(table, new String[] {BaseColumns._ID}, where, whereArgs, null))
                {
                    // Every matching row is removed, so setting the same sound twice leaves a
                    // single row.
                    while (old != null && old.moveToNext())
                    {
                        getContentResolver().delete(ContentUris.withAppendedId(table, old.getLong(0)), null, null);
                    }
                }
                // before Android 10 the file is written only now: deleting the old row deleted its file
                if (file != null)
                {
                    copy(in, new FileOutputStream(file));
                    values.put(MediaStore.MediaColumns.SIZE, file.length());
                }
                final Uri uri = getContentResolver().insert(table, values);
                // A null URI means no row was made, and this becomes the ERROR answer.
                if (uri == null)
                {
                    throw new IOException("media store refused " + name);
                }
                if (Build.VERSION.SDK_INT >= 29)
                {
                    // From Android 10 the bytes go in only after the insert, through the new row's
                    // own output stream.
                    copy(in, getContentResolver().openOutputStream(uri));
                }
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            }
        }
        catch (IOException | RuntimeException ex)
        {
            // A missing AUDIO_ITEM extra ends up here too, as a RuntimeException when its URL is
            // read.
            result = "ERROR";
        }
        // The answer carries no extras, so listeners tell success from failure by the action
        // alone.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(P + result).addCategory(Intent.CATEGORY_DEFAULT));
    }

    /**
     * Closes the output stream it is given but leaves the input to the caller's try block.
     */
    private static void copy(final InputStream in, final OutputStream stream) throws IOException
    {
        try (OutputStream out = stream)
        {
            final byte[] buffer = new byte[16384];
            for (int n; (n = in.read(buffer)) > 0; )
            {
                out.write(buffer, 0, n);
            }
        }
    }

    /** The track's bytes: the asset, the download cache's copy, or the URL. */
    private InputStream open(final AudioItem item, final String folder) throws IOException
    {
        if (item.isAsset())
        {
            return getAssets().open(folder == null || folder.isEmpty() ? item.url : folder + "/" + item.url);
        }
        final AudioCacheMap cache = AudioCacheService.getCacheMap(AudioService.CACHE_FILE);
        // The cache record is used only while its file still exists; otherwise the track is
        // fetched from its URL again.
        if (cache != null && cache.isInCache(item.url) && new File(cache.getFilePath(item.url)).exists())
        {
            return new FileInputStream(cache.getFilePath(item.url));
        }
        return new URL(item.url).openStream();
    }
}
