/*
 * Repeats a task on the main looper every 500 milliseconds by posting it again after each run,
 * until stop removes the pending post.
 */
package com.mp3.lagu.pop.sunda.terbaru.populer;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every half second while started; the first run comes half a
 * second after start. Starting again restarts the period.
 */
class BlinkTimer
{
    private static final long PERIOD_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;

    BlinkTimer(final Runnable task)
    {
        tick = new Runnable()
        {
            @Override
            public void run()
            {
                task.run();
                // The next run is posted after the task returns, so the gap is measured from the
                // end of a run; a task that throws ends the repetition.
                handler.postDelayed(this, PERIOD_MILLIS);
            }
        };
    }

    void start()
    {
        // Removing first keeps a second start from running two chains at once.
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, PERIOD_MILLIS);
    }

    void stop()
    {
        handler.removeCallbacks(tick);
    }
}
