package com.mivorio.dev130378.app232694;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents: each is new, also across restarts of the process, so a
 * PendingIntent never takes the extras of an old one.
 */
public class IdGenerator
{
    /**
     * Starts at the current epoch second, so after a restart the codes continue above earlier
     * ones.
     */
    private static final AtomicInteger NEXT = new AtomicInteger((int) (System.currentTimeMillis() / 1000));

    public static int next()
    {
        return NEXT.getAndIncrement();
    }
}
