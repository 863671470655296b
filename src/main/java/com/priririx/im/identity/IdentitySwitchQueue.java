package com.priririx.im.identity;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayDeque;
import java.util.function.Consumer;

/**
 * Runs identity-switch jobs one at a time, in order, on the main thread. Each job gets a one-shot
 * "next" runnable and must call it when done; a job that throws is treated as done.
 */
public final class IdentitySwitchQueue {
    private static IdentitySwitchQueue instance;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final ArrayDeque<Consumer<Runnable>> pending = new ArrayDeque<>();
    private boolean running;

    private IdentitySwitchQueue() {}

    public static synchronized IdentitySwitchQueue getInstance() {
        if (instance == null) {
            instance = new IdentitySwitchQueue();
        }
        return instance;
    }

    public synchronized void enqueue(Consumer<Runnable> job) {
        pending.add(job);
        if (!running) {
            running = true;
            mainHandler.post(this::runNext);
        }
    }

    /** True from a job's start until its next() and while jobs wait. */
    public synchronized boolean isRunning() {
        return running;
    }

    private void runNext() {
        Consumer<Runnable> job;
        synchronized (this) {
            job = pending.poll();
        }
        boolean[] done = {false};
        // With nothing waiting the queue is free at once, so work the job has posted finds it idle.
        Runnable next = () -> {
            if (!done[0]) {
                done[0] = true;
                synchronized (this) {
                    running = !pending.isEmpty();
                    if (running) {
                        mainHandler.post(this::runNext);
                    }
                }
            }
        };
        try {
            job.accept(next);
        } catch (RuntimeException e) {
            next.run();
        }
    }
}
