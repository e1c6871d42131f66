package com.Nornelia.Sounds.Notification.Effects.Music.Ringtones;

import android.os.Handler;

/**
 * Runs a blink step every intervalMillis until stopped. The caller starts it by posting task and
 * setting running.
 */
final class BlinkScheduler {

    final Handler handler = new Handler();
    final long intervalMillis = 500L;
    boolean running;
    final Runnable task;

    BlinkScheduler(final Runnable blink) {
        this.task = new Runnable() {
            @Override
            public void run() {
                if(BlinkScheduler.this.running) {
                    blink.run();
                    BlinkScheduler.this.handler.postDelayed(this, BlinkScheduler.this.intervalMillis);
                }
            }
        };
    }

    void stop() {
        this.handler.removeCallbacks(this.task);
        this.running = false;
    }
}
