/*
 * Holds a station screen's ordered tracks, a current index (-1 for none), a play order and a
 * repeat mode; move steps the index for next and previous. PlaylistExpander gathers rows from
 * resource arrays or from plain arrays, and its build turns them into a Playlist carrying the
 * expander's order, modes and header. PlaylistLoader writes a Playlist, its header fields and its
 * items as one JSON object to a private file, and reads such a file back into a new Playlist. Both
 * nested classes keep a volatile state that another thread can poll.
 */
package com.mivorio.dev130378.app232694;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * The tracks of one station screen with its play position and modes. Item access is
 * synchronized: background tasks and AudioService read the list while the screen changes it.
 */
public class Playlist extends PlaylistHeader
{
    /**
     * Saved by name and read back with valueOf, so renaming a constant makes older files fail to
     * load.
     */
    public enum PlayOrder { SEQUENTIAL, SHUFFLE }

    /**
     * Also saved by name. ONE_TRACK applies only to AUTOMATIC advances; ALL_TRACKS wraps a
     * sequential list at either end.
     */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** MANUAL is a user's next or previous; AUTOMATIC is the service moving on at a track's end. */
    public enum Advance { MANUAL, AUTOMATIC }

    public enum PlaylistSource { AUTOMATIC }

    /**
     * Shared by move and shuffle.
     */
    private static final Random RANDOM = new Random();

    /** The owner screen's class name. */
    public String id;
    /** "folder/file" of the playlist; the part before the last '/' is the asset folder. */
    public String name;
    /**
     * Stays empty when name has no '/' after its first character: 'rock/list' gives 'rock', but
     * '/list' gives ''.
     */
    public String folder = "";
    public PlayOrder playOrder = PlayOrder.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    /**
     * Guarded by this object's monitor: every method that reads or changes it is synchronized or
     * called only from one that is.
     */
    private final List<AudioItem> items = new ArrayList<>();
    /**
     * -1 means no current track. setCurrentIndex stores any value as given, and getCurrentItem
     * gives null for a value out of range.
     */
    private int currentIndex = -1;

    Playlist(final String id, final String name, final List<AudioItem> items)
    {
        this.id = id;
        this.name = name;
        if (name != null && name.lastIndexOf('/') > 0)
        {
            folder = name.substring(0, name.lastIndexOf('/'));
        }
        // The caller's elements are copied into this list, so later changes to the caller's list
        // do not reach the playlist.
        this.items.addAll(items);
    }

    /**
     * A list is expanded by its playlist manager when one of its rows is a live stream: such
     * lists are saved and reloaded, the others are built directly from the arrays. Missing or
     * empty arrays give false.
     */
    public static boolean isExpandable(final Context context, final int trackTypesResId, final int trackFilesResId)
    {
        try
        {
            final Resources resources = context.getResources();
            final String[] types = resources.getStringArray(trackTypesResId);
            final String[] files = resources.getStringArray(trackFilesResId);
            // Only rows present in both arrays are checked: three types and two files check two
            // rows.
            for (int i = 0; i < types.length && i < files.length; i++)
            {
                // A live-stream row counts only when its file is not empty.
                if (AudioItem.TrackType.fromString(types[i]).isLiveStream() && !files[i].isEmpty())
                {
                    return true;
                }
            }
        }
        catch (Resources.NotFoundException ex)
        {
            // no arrays, nothing to expand
        }
        return false;
    }

    /** Called before the playlists are compared; the model needs no preparation. */
    public static void ensureLoadedStatic()
    {
    }

    public synchronized int size()
    {
        return items.size();
    }

    public synchronized AudioItem getItem(final int index)
    {
        // Gives null for any index out of range, including -1.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public synchronized int getCurrentIndex()
    {
        return currentIndex;
    }

    public synchronized void setCurrentIndex(final int index)
    {
        currentIndex = index;
    }

    public synchronized boolean isValidIndex(final int index)
    {
        return index >= 0 && index < items.size();
    }

    public synchronized boolean isCurrentIndex(final int index)
    {
        // The >= 0 test keeps -1 from matching when there is no current track.
        return index >= 0 && index == currentIndex;
    }

    public synchronized AudioItem getCurrentItem()
    {
        // Re-enters the monitor the caller already holds, and gives null when there is no current
        // track.
        return getItem(currentIndex);
    }

    public synchronized String getItemUri(final int index)
    {
        final AudioItem item = getItem(index);
        return item == null ? null : item.url;
    }

    /** The same logical list: the same owner id. */
    public boolean isSameAs(final Playlist other)
    {
        // Two playlists whose ids are both null do not count as the same.
        return other != null && id != null && id.equals(other.id);
    }

    /** The same object. */
    public boolean matches(final Object other)
    {
        return this == other;
    }

    public synchronized int indexOf(final AudioItem item)
    {
        return items.indexOf(item);
    }

    public synchronized int indexOf(final String url)
    {
        for (int i = 0; i < items.size(); i++)
        {
            // The first match wins, and a null url finds nothing.
            if (url != null && url.equals(items.get(i).url))
            {
                return i;
            }
        }
        return -1;
    }

    /** Moves to the next track under the play order and repeat mode; says whether it moved. */
    public synchronized boolean next(final Advance advance)
    {
        return move(advance, 1);
    }

    public synchronized boolean previous()
    {
        return move(Advance.MANUAL, -1);
    }

    /**
     * Called only from the synchronized next and previous, so the monitor is already held. Returns
     * false without moving on an empty list, or at either end of a sequential list when the repeat
     * mode is not ALL_TRACKS.
     */
    private boolean move(final Advance advance, final int step)
    {
        final int size = items.size();
        if (size == 0)
        {
            return false;
        }
        // An automatic advance under ONE_TRACK keeps the index and returns true, so the same track
        // plays again. A manual next or previous moves as usual.
        if (advance == Advance.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && currentIndex >= 0)
        {
            return true;
        }
        int index;
        // With no current track, next and previous both start at the first track.
        if (currentIndex < 0)
        {
            index = 0;
        }
        else if (playOrder == PlayOrder.SHUFFLE && size > 1)
        {
            // Picks evenly among the other size - 1 indices, never the current one, and ignores
            // both step and the repeat mode. With size 5, current 2 and nextInt giving 3: (2 + 1 +
            // 3) % 5 = 1. A one-track list goes to the sequential branch instead.
            index = (currentIndex + 1 + RANDOM.nextInt(size - 1)) % size;
        }
        else
        {
            index = currentIndex + step;
            if (index < 0 || index >= size)
            {
                if (repeatMode != RepeatMode.ALL_TRACKS)
                {
                    return false;
                }
                // Wraps around. With size 4, next from 3 gives 4, and (4 + 4) % 4 = 0. Previous
                // from 0 gives -1, and (-1 + 4) % 4 = 3.
                index = (index + size) % size;
            }
        }
        // Under ALL_TRACKS a one-track list wraps back to index 0 and so reports no move.
        final boolean moved = index != currentIndex;
        currentIndex = index;
        return moved;
    }

    /** Puts the tracks in a random order; the current track stays current. */
    public synchronized void shuffle()
    {
        final AudioItem current = getCurrentItem();
        Collections.shuffle(items, RANDOM);
        if (current != null)
        {
            // The saved item is looked up again so that the index follows it to its new place.
            currentIndex = items.indexOf(current);
        }
    }

    synchronized List<AudioItem> copyItems()
    {
        // A snapshot, so save can walk the items without holding the monitor while it writes JSON.
        return new ArrayList<>(items);
    }

    /**
     * Builds a playlist from the station's four aligned resource arrays (the screen's form) or from
     * a source playlist's id and name (the playlist manager's form).
     */
    public static class PlaylistExpander extends PlaylistHeader
    {
        private enum State { PENDING, RUNNING, DONE }

        public String id;
        public String name;
        public PlaylistSource source;
        public PlayOrder playOrder = PlayOrder.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        private final List<AudioItem> items = new ArrayList<>();
        /**
         * Volatile, like cancelled, because another thread may poll these flags or call cancel
         * while tracks are being added.
         */
        private volatile State state = State.PENDING;
        private volatile boolean cancelled;

        /**
         * Leaves id and name null. The playlist it builds then has a null id, which isSameAs
         * matches with nothing.
         */
        public PlaylistExpander(final Context context)
        {
        }

        public PlaylistExpander(final String id, final String name)
        {
            this.id = id;
            this.name = name;
        }

        public PlaylistExpander loadTracks(final Context context, final int filesResId, final int titlesResId, final int descriptionsResId, final int typesResId)
        {
            final Resources resources = context.getResources();
            // getStringArray throws Resources.NotFoundException for a missing id. Rows follow the
            // files array, so the other three arrays must be at least as long.
            return addTracks(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
                    resources.getStringArray(descriptionsResId), resources.getStringArray(typesResId));
        }

        /** Appends one track a row; stops at a cancel. */
        public PlaylistExpander addTracks(final String[] files, final String[] titles, final String[] descriptions, final String[] types)
        {
            // The state stays RUNNING once the rows are added; only build moves it to DONE.
            state = State.RUNNING;
            // The cancel flag is read before each row, and rows added before a cancel stay.
            for (int i = 0; i < files.length && !cancelled; i++)
            {
                items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.TrackType.fromString(types[i])));
            }
            return this;
        }

        public Playlist build()
        {
            state = State.RUNNING;
            // The Playlist constructor copies the rows, so the built playlist does not share this
            // expander's list. build still runs after a cancel, using the rows added so far.
            final Playlist playlist = new Playlist(id, name, items);
            playlist.playOrder = playOrder;
            playlist.repeatMode = repeatMode;
            copyHeaderTo(playlist);
            // After this, isPending and isRunning both give false.
            state = State.DONE;
            return playlist;
        }

        public void cancel()
        {
            cancelled = true;
        }

        public boolean isCancelled()
        {
            return cancelled;
        }

        public boolean isPending()
        {
            // A cancel makes both this and isRunning give false, whatever the state.
            return state == State.PENDING && !cancelled;
        }

        public boolean isRunning()
        {
            return state == State.RUNNING && !cancelled;
        }
    }

    /**
     * Saves a playlist to, and loads one from, a JSON file in the app's private storage. The file
     * keeps the time of its save; the position and player state are not saved.
     */
    public static class PlaylistLoader
    {
        public enum LoaderState { PENDING, LOADING, SAVING, DONE, FAILED, CANCELLED }

        private static final int VERSION = 1;

        /**
         * Public and volatile, so another thread can read the progress or set CANCELLED, which
         * load checks.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /** When the file was saved, in ms. */
        public long timestamp;
        /**
         * Null in a loader built without a playlist until a load succeeds; save reads its fields.
         */
        private Playlist playlist;

        public PlaylistLoader()
        {
        }

        public PlaylistLoader(final Playlist playlist)
        {
            this.playlist = playlist;
        }

        /** A missing file throws FileNotFoundException; a malformed one leaves the loader FAILED. */
        public void load(final Context context, final String filename) throws IOException
        {
            state = LoaderState.LOADING;
            final String text;
            // A missing file throws FileNotFoundException, which is an IOException, so the loader
            // is marked FAILED and the exception is rethrown.
            try (InputStream in = context.openFileInput(filename))
            {
                final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                final byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; )
                {
                    bytes.write(buffer, 0, n);
                }
                text = bytes.toString("UTF-8");
            }
            catch (IOException ex)
            {
                state = LoaderState.FAILED;
                throw ex;
            }
            // A CANCELLED state set while the file was being read ends the load here, and any
            // earlier playlist stays in place.
            if (isCancelled())
            {
                return;
            }
            try
            {
                final JSONObject json = new JSONObject(text);
                final JSONArray array = json.getJSONArray("items");
                final List<AudioItem> items = new ArrayList<>();
                for (int i = 0; i < array.length() && !isCancelled(); i++)
                {
                    final JSONObject o = array.getJSONObject(i);
                    // url and type are required. title and description become an empty string when
                    // absent; artist, album and year become null.
                    final AudioItem item = new AudioItem(o.getString("url"), o.optString("title"), o.optString("description"),
                            AudioItem.TrackType.valueOf(o.getString("type")));
                    item.artist = o.optString("artist", null);
                    item.album = o.optString("album", null);
                    item.year = o.optString("year", null);
                    items.add(item);
                }
                // id and name come back null when absent. That is how a null saved by save
                // reappears, because JSONObject.put with a null value writes no key.
                final Playlist loaded = new Playlist(json.optString("id", null), json.optString("name", null), items);
                loaded.playOrder = PlayOrder.valueOf(json.getString("playOrder"));
                loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                // Each header field is set by name from its string value, or to null when the key
                // is absent.
                for (final Field field : fields())
                {
                    field.set(loaded, json.optString(field.getName(), null));
                }
                // A missing timestamp throws JSONException and marks the load FAILED.
                timestamp = json.getLong("timestamp");
                playlist = loaded;
                // A CANCELLED state set meanwhile by another thread is not overwritten with DONE.
                if (!isCancelled())
                {
                    state = LoaderState.DONE;
                }
            }
            catch (JSONException | IllegalArgumentException | IllegalAccessException ex)
            {
                state = LoaderState.FAILED;
            }
        }

        public Playlist getPlaylist(final Context context)
        {
            // The playlist given to the constructor or the last one loaded; null before either.
            return playlist;
        }

        public void save(final Context context, final String filename) throws IOException
        {
            state = LoaderState.SAVING;
            // MODE_PRIVATE replaces any existing file with that name.
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE))
            {
                // Taken when the save starts and written into the file, so a later load gives back
                // this same value.
                timestamp = System.currentTimeMillis();
                final JSONObject json = new JSONObject();
                json.put("version", VERSION);
                json.put("timestamp", timestamp);
                json.put("id", playlist.id);
                json.put("name", playlist.name);
                json.put("playOrder", playlist.playOrder.name());
                json.put("repeatMode", playlist.repeatMode.name());
                for (final Field field : fields())
                {
                    // A null field value writes no key, so load restores it as null.
                    json.put(field.getName(), field.get(playlist));
                }
                final JSONArray array = new JSONArray();
                // Iterates a copy, so the playlist's monitor is held only while copying.
                for (final AudioItem item : playlist.copyItems())
                {
                    array.put(new JSONObject().put("url", item.url).put("title", item.title).put("description", item.description)
                            .put("type", item.type.name()).put("artist", item.artist).put("album", item.album).put("year", item.year));
                }
                json.put("items", array);
                // Written as UTF-8, the encoding that load decodes with.
                out.write(json.toString().getBytes("UTF-8"));
                state = LoaderState.DONE;
            }
            catch (JSONException | IllegalAccessException ex)
            {
                // JSON and reflection failures are rethrown as IOException, so callers handle a
                // single exception type.
                state = LoaderState.FAILED;
                throw new IOException(ex);
            }
            catch (IOException ex)
            {
                state = LoaderState.FAILED;
                throw ex;
            }
        }

        public boolean isCancelled()
        {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed()
        {
            return state == LoaderState.FAILED;
        }

        public boolean isPending()
        {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning()
        {
            // False once a load or save has ended in DONE, FAILED or CANCELLED, and while the
            // loader is still PENDING.
            return isLoading() || isSaving();
        }

        public boolean isLoading()
        {
            return state == LoaderState.LOADING;
        }

        public boolean isSaving()
        {
            return state == LoaderState.SAVING;
        }
    }
}
