package com.mivorio.dev130378.app232694;

import java.lang.reflect.Field;

/**
 * The descriptive fields a playlist carries from its expander to the saved file. The playlist
 * managers only copy them from one playlist to the next; none of them changes playback.
 */
class PlaylistHeader
{
    public String description, imageUrl, creator, info, category;
    public String album, artist, destination, options, flags, extras, limit;
    public String directory, trackDirectory, trackPrefix, trackSuffix, autoAdvance, startPosition;

    static Field[] fields()
    {
        // Only this class's own fields are returned, in no guaranteed order; the copy pairs each
        // field with itself, so order does not matter.
        return PlaylistHeader.class.getDeclaredFields();
    }

    void copyHeaderTo(final PlaylistHeader target)
    {
        try
        {
            for (final Field field : fields())
            {
                // Null values are copied too, so the target's fields are overwritten, not merged.
                field.set(target, field.get(this));
            }
        }
        catch (IllegalAccessException ex)
        {
            throw new IllegalStateException(ex);
        }
    }
}
