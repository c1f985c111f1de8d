package com.mivorio.dev130378.app232694;

import android.net.Uri;
import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The download cache's records by source URI, and the folder the downloaded files go to. The
 * index file format (version 1) is: int version, int count, then per record the key, file name,
 * cached flag, state name and position.
 */
public class AudioCacheMap
{
    public interface DeleteListener
    {
        void onDeleteResult(String fromUri, String path, boolean success);
    }

    /** A shared map that is never written to. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);
    private static final int VERSION = 1;

    public DeleteListener deleteListener;
    public StatusListener statusListener;
    /**
     * Reads take no lock; get-or-create goes through the synchronized record() so one key never
     * gets two records.
     */
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(final DeleteListener deleteListener)
    {
        this.deleteListener = deleteListener;
    }

    public boolean isTracked(final String key)
    {
        return key != null && items.containsKey(key);
    }

    /**
     * Being tracked is not enough: the record's cached flag must be set too.
     */
    public boolean isInCache(final String key)
    {
        return isTracked(key) && items.get(key).cached;
    }

    public CacheItem.CacheState getStatus(final String key)
    {
        // An untracked key reads as the default record's state.
        return getItem(key).state;
    }

    /** The record, or a default one for an untracked key. */
    public CacheItem getItem(final String key)
    {
        final CacheItem item = key == null ? null : items.get(key);
        // The default record is not put in the map; writes go through record() instead.
        return item != null ? item : CacheItem.createDefault();
    }

    /**
     * The key must not be null, since ConcurrentHashMap rejects null keys.
     */
    private synchronized CacheItem record(final String key)
    {
        CacheItem item = items.get(key);
        if (item == null)
        {
            item = CacheItem.createDefault();
            item.key = key;
            items.put(key, item);
        }
        return item;
    }

    public void setStatus(final String key, final CacheItem.CacheState state)
    {
        // The record changes before the listener hears of it; the field is read once, so clearing
        // it meanwhile cannot null it mid-call.
        record(key).state = state;
        final StatusListener listener = statusListener;
        if (listener != null)
        {
            listener.onStatusChanged(key, state);
        }
    }

    public void setFlag(final String key, final boolean cached)
    {
        record(key).cached = cached;
    }

    public void setFilePath(final String key, final String path)
    {
        record(key).fileName = path;
    }

    public void setProgress(final String key, final int progress)
    {
        record(key).progress = progress;
    }

    /**
     * The path of a tracked key's file; any other argument is taken as a file name, absolute or in
     * the cache folder. "" for nothing.
     */
    public String getFilePath(final String keyOrFileName)
    {
        // "" rather than null, so callers can test the answer with isEmpty.
        if (keyOrFileName == null || keyOrFileName.isEmpty())
        {
            return "";
        }
        if (isTracked(keyOrFileName))
        {
            return items.get(keyOrFileName).fileName;
        }
        // "song.mp3" becomes the cache folder plus "/song.mp3"; "/sdcard/x.mp3" is kept as given.
        return keyOrFileName.startsWith("/") ? keyOrFileName : getFolder() + "/" + keyOrFileName;
    }

    public String getFolder()
    {
        // The app's folder under external storage, spelled out by package name, so no Context is
        // needed.
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.mivorio.dev130378.app232694/files/audio_cache").getPath();
    }

    /** A new path in the folder named after the URI's last segment, numbered when taken. */
    public synchronized String createFilePath(final String key)
    {
        // A URI with no path segment gives null, which becomes "audio".
        String name = Uri.parse(key).getLastPathSegment();
        if (name == null || name.isEmpty())
        {
            name = "audio";
        }
        // A dot at index 0, as in ".mp3", is not taken as an extension. Example: "song.mp3" has
        // dot 4 and numbers as "song-1.mp3", "song-2.mp3"; "audio" numbers as "audio-1".
        final int dot = name.lastIndexOf('.') > 0 ? name.lastIndexOf('.') : name.length();
        String path = getFolder() + "/" + name;
        // A path is taken if a file exists there or a record already names it, so two downloads
        // that have not yet written a file still get different names.
        for (int n = 1; new File(path).exists() || isPathUsed(path); n++)
        {
            path = getFolder() + "/" + name.substring(0, dot) + "-" + n + name.substring(dot);
        }
        return path;
    }

    private boolean isPathUsed(final String path)
    {
        for (final CacheItem item : items.values())
        {
            if (path.equals(item.fileName))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Takes in the other map's records, which are newer than this map's. A file of this map that a
     * record of the other replaces is deleted.
     */
    public void merge(final AudioCacheMap other)
    {
        // The other map's records are put in by reference, so later writes to either map reach
        // both.
        for (final CacheItem item : other.items.values())
        {
            final CacheItem old = items.put(item.key, item);
            // The old file goes only if it was cached, has a name and the new record names a
            // different file; a record for the same file keeps it.
            if (old != null && old.cached && !old.fileName.isEmpty() && !old.fileName.equals(item.fileName))
            {
                new FileDeleteTask(success -> {
                    // The listener is read when the delete result arrives, not when merge starts.
                    final DeleteListener listener = deleteListener;
                    if (listener != null)
                    {
                        listener.onDeleteResult(old.key, old.fileName, success);
                    }
                }).execute(old.fileName);
            }
        }
    }

    void write(final OutputStream stream) throws IOException
    {
        // The stream is flushed but not closed; it stays the caller's.
        final DataOutputStream out = new DataOutputStream(stream);
        out.writeInt(VERSION);
        out.writeInt(items.size());
        for (final CacheItem item : items.values())
        {
            // writeUTF fails on null, so every record needs a non-null key and file name.
            out.writeUTF(item.key);
            out.writeUTF(item.fileName);
            out.writeBoolean(item.cached);
            out.writeUTF(item.state.name());
            out.writeInt(item.progress);
        }
        out.flush();
    }

    /** Reads an index file; an unknown state name reads as NONE. */
    static AudioCacheMap read(final InputStream stream) throws IOException
    {
        final DataInputStream in = new DataInputStream(stream);
        // Any other version is rejected whole rather than read in part.
        if (in.readInt() != VERSION)
        {
            throw new IOException("unknown cache index version");
        }
        final AudioCacheMap map = new AudioCacheMap(null);
        // A count of zero or less reads as an empty map.
        for (int i = in.readInt(); i > 0; i--)
        {
            // Going through record() means a repeated key keeps one record, and its later values
            // win.
            final CacheItem item = map.record(in.readUTF());
            item.fileName = in.readUTF();
            item.cached = in.readBoolean();
            final String state = in.readUTF();
            // A loop instead of valueOf, which would throw for an unknown name.
            for (final CacheItem.CacheState known : CacheItem.CacheState.values())
            {
                if (known.name().equals(state))
                {
                    item.state = known;
                }
            }
            item.progress = in.readInt();
        }
        return map;
    }
}
