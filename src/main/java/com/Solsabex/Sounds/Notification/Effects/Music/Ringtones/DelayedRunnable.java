/*
 * Repeats a task on the main looper at a fixed interval until stopped.
 */
package com.Solsabex.Sounds.Notification.Effects.Music.Ringtones;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every intervalMillis: the caller posts runnable on handler and
 * sets running; it reposts itself while running is set, and stop() ends it.
 */
class DelayedRunnable {

    final Handler handler = new Handler(Looper.getMainLooper());
    final Runnable runnable;
    long intervalMillis = 500L;
    boolean running;

    DelayedRunnable(final Runnable task) {
        // The wrapper runs the task first and then checks running, so a stop() called from inside
        // the task prevents the next post.
        runnable = new Runnable() {
            @Override
            public void run() {
                task.run();
                if (running) {
                    handler.postDelayed(this, intervalMillis);
                }
            }
        };
    }

    void stop() {
        running = false;
        // Removing pending callbacks ends the loop even when a repost is already queued.
        handler.removeCallbacks(runnable);
    }
}
