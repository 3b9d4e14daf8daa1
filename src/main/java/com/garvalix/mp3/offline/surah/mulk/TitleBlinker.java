/*
 * A self-rescheduling loop on the main looper, so runnable always runs on the main thread
 * whichever thread posts the task.
 */
package com.garvalix.mp3.offline.surah.mulk;

import android.os.Handler;
import android.os.Looper;

/**
 * Repeats a runnable on the main thread every intervalMillis while running. The owner starts it
 * with handler.postDelayed(task, intervalMillis) and sets running; it stops it with
 * handler.removeCallbacks(task) and clears running.
 */
public class TitleBlinker {
    public final Handler handler = new Handler(Looper.getMainLooper());
    public long intervalMillis = 500;
    public boolean running;
    public final Runnable task;

    public TitleBlinker(final Runnable runnable) {
        task = new Runnable() {
            @Override
            public void run() {
                // Checked on each tick, so clearing running ends the loop even when a tick is
                // already queued. intervalMillis is read at each repost, so a change applies from
                // the next tick.
                if (!running) {
                    return;
                }
                runnable.run();
                handler.postDelayed(this, intervalMillis);
            }
        };
    }
}
