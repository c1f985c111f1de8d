/*
 * Calls the given tick on the main thread every 500 ms: the runnable runs the tick and then posts
 * itself again, so the chain keeps going until stop removes the pending post.
 */
package com.mivorio.dev130378.app232694;

import android.os.Handler;
import android.os.Looper;

/** Runs a tick on the main thread every half second between start and stop. */
public class BlinkTimer
{
    private static final long PERIOD_MS = 500;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable loop;

    public BlinkTimer(final Runnable tick)
    {
        loop = new Runnable()
        {
            @Override
            public void run()
            {
                tick.run();
                handler.postDelayed(this, PERIOD_MS);
            }
        };
    }

    public void start()
    {
        // Removing first means that calling start twice does not run two chains at once. The first
        // tick comes a full period after start, not at once.
        handler.removeCallbacks(loop);
        handler.postDelayed(loop, PERIOD_MS);
    }

    public void stop()
    {
        handler.removeCallbacks(loop);
    }
}
