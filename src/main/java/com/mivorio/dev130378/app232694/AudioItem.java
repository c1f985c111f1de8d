package com.mivorio.dev130378.app232694;

import android.os.Parcel;
import android.os.Parcelable;

/** One track of a playlist: a live stream, a remote file or an asset of the app. */
public class AudioItem implements Parcelable
{
    /** The track types the station arrays name, by their string in `_track_types`. */
    public enum TrackType
    {
        /**
         * The strings are the ones the station arrays use; changing one stops those entries from
         * matching.
         */
        LIVE_STREAM("stream"), REMOTE_FILE("file"), ASSET("asset");

        private final String key;

        TrackType(final String key)
        {
            this.key = key;
        }

        public boolean isLiveStream()
        {
            return this == LIVE_STREAM;
        }

        /** Unknown strings read as a remote file. */
        public static TrackType fromString(final String s)
        {
            for (final TrackType type : values())
            {
                if (type.key.equals(s))
                {
                    return type;
                }
            }
            return REMOTE_FILE;
        }
    }

    /**
     * Its url is null, so isSameTrack matches it only with itself.
     */
    private static final AudioItem EMPTY = new AudioItem(null, "", "", TrackType.REMOTE_FILE);

    public final String url;
    public final String title;
    public final String description;
    public String artist, album, year;
    public final TrackType type;

    public AudioItem(final String url, final String title, final String description, final TrackType type)
    {
        this.url = url;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    public static AudioItem empty()
    {
        return EMPTY;
    }

    /**
     * False when the first item is null, even if both are.
     */
    public static boolean areSame(final AudioItem a, final AudioItem b)
    {
        return a != null && a.isSameTrack(b);
    }

    public boolean isSameTrack(final AudioItem other)
    {
        // Items with the same url are the same track whatever their titles; an item without a url
        // matches only itself.
        return other != null && (this == other || (url != null && url.equals(other.url)));
    }

    /** An asset is named by its path in the playlist's asset folder, without a scheme. */
    public boolean isAsset()
    {
        return url != null && !url.contains("://");
    }

    public boolean isWebUrl()
    {
        return url != null && (url.startsWith("http://") || url.startsWith("https://"));
    }

    /** A remote file the download cache can keep; live streams never end and are not cached. */
    public boolean isDownloadable()
    {
        return isWebUrl() && !type.isLiveStream();
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel out, final int flags)
    {
        out.writeString(url);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        // The type goes by enum name, not its key; createFromParcel reads the fields in this
        // order, so both must change together.
        out.writeString(type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>()
    {
        @Override
        public AudioItem createFromParcel(final Parcel in)
        {
            final String url = in.readString(), title = in.readString(), description = in.readString();
            final String artist = in.readString(), album = in.readString(), year = in.readString();
            // valueOf throws on a name that is not a TrackType.
            final AudioItem item = new AudioItem(url, title, description, TrackType.valueOf(in.readString()));
            item.artist = artist;
            item.album = album;
            item.year = year;
            return item;
        }

        @Override
        public AudioItem[] newArray(final int size)
        {
            return new AudioItem[size];
        }
    };
}
