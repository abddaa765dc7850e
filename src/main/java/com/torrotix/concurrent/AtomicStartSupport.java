package com.torrotix.concurrent;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Guards a one-shot start: setters assert the owner is not started yet, start() flips the flag
 * once, and stop() asserts it was started.
 */
public class AtomicStartSupport {
    private final AtomicBoolean started = new AtomicBoolean(false);

    public boolean isStarted() {
        return started.get();
    }

    /**
     * @throws IllegalStateException if already started
     */
    public void assertNotStarted() {
        if (isStarted()) {
            throw new IllegalStateException("Already started");
        }
    }

    /**
     * Marks as started in one atomic step, so that only one caller gets through.
     *
     * @throws IllegalStateException if already started
     */
    public void assertNotStartedAndSetStarted() {
        if (!started.compareAndSet(false, true)) {
            throw new IllegalStateException("Already started");
        }
    }

    /**
     * @throws IllegalStateException if not started
     */
    public void assertStarted() {
        if (!isStarted()) {
            throw new IllegalStateException("Not started");
        }
    }
}
