package com.torrotix.commons.util.concurrent;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Logger;

/**
 * A service with a start/stop life cycle. {@link #start()} acquires the service's resources (and
 * starts its threads); {@link #stop()} begins the stop, and the service's last thread calls
 * {@link #completeStop()} as it ends, which releases the resources and counts the shutdown latch
 * down once.
 */
public abstract class Service {

    /**
     * Counted down once, when the service has stopped.
     */
    private final CountDownLatch shutdownLatch;

    private final AtomicBoolean started = new AtomicBoolean(false);

    private final AtomicBoolean stopping = new AtomicBoolean(false);

    private final AtomicBoolean stopped = new AtomicBoolean(false);

    /**
     * @param shutdownLatch counted down once when the service has stopped; must not be null
     */
    public Service(CountDownLatch shutdownLatch) {
        if (shutdownLatch == null) {
            throw new NullPointerException("shutdownLatch");
        }
        this.shutdownLatch = shutdownLatch;
    }

    /**
     * Starts the service. If its resources cannot be acquired, the service is stopped at once and
     * the failure is thrown.
     * @throws Exception if the resources cannot be acquired
     * @throws IllegalStateException if the service was started before
     */
    public void start() throws Exception {
        if (!started.compareAndSet(false, true)) {
            throw new IllegalStateException("Already started");
        }
        try {
            acquireResources();
        } catch (Exception e) {
            getLogger().error("Unable to start: " + e, e);
            if (stopping.compareAndSet(false, true)) {
                beginStop();
            }
            completeStop();
            throw e;
        }
    }

    /**
     * Begins to stop the service; returns at once. The shutdown latch is counted down when the
     * stop is complete. Calls after the first do nothing.
     */
    public void stop() {
        if (started.get() && stopping.compareAndSet(false, true)) {
            beginStop();
        }
    }

    /**
     * Completes the stop: releases the resources, then counts the shutdown latch down. Called
     * by the last thread of the service as it ends; runs once. That thread was ended by an
     * interrupt: the interrupt is set aside while the resources are released, so that waiting
     * for the other threads and closing resources are not cut short, and is set again after.
     */
    protected void completeStop() {
        if (stopped.compareAndSet(false, true)) {
            boolean interrupted = Thread.interrupted();
            try {
                releaseResources();
            } catch (RuntimeException e) {
                getLogger().error("Unable to release resources: " + e, e);
            } finally {
                if (interrupted) {
                    Thread.currentThread().interrupt();
                }
                shutdownLatch.countDown();
            }
        }
    }

    /**
     * Acquires the resources of the service and starts its threads.
     * @throws Exception if a resource cannot be acquired
     */
    protected abstract void acquireResources() throws Exception;

    /**
     * Releases the resources of the service; runs on the service's last thread.
     */
    protected abstract void releaseResources();

    /**
     * Tells the threads of the service to end; must not block.
     */
    protected abstract void beginStop();

    /**
     * @return the log of the service
     */
    protected abstract Logger getLogger();

    /**
     * Waits for a thread to end. Null and the current thread are skipped, so that the thread which
     * completes the stop never waits for itself.
     * @param thread the thread
     * @throws InterruptedException if interrupted while waiting
     */
    protected void join(Thread thread) throws InterruptedException {
        if (thread != null && thread != Thread.currentThread()) {
            thread.join();
        }
    }

    /**
     * Interrupts a thread; null is ignored.
     * @param thread the thread
     */
    protected void interrupt(Thread thread) {
        if (thread != null) {
            thread.interrupt();
        }
    }
}
