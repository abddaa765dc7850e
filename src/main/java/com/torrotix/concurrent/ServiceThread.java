package com.torrotix.concurrent;

import com.torrotix.commons.util.Exceptions;

import java.util.concurrent.CountDownLatch;

import org.apache.log4j.Logger;

/**
 * A thread that does its work in {@link #call()} and counts its shutdown latch down when it ends,
 * however it ends. It is configured before {@link #start()}, which may be called once; it is
 * stopped by interrupting it.
 */
public abstract class ServiceThread extends Thread {
    private final AtomicStartSupport atomicStartSupport = new AtomicStartSupport();

    private Logger logger = Logger.getLogger(getClass());

    private CountDownLatch shutdownLatch;

    public ServiceThread(String name) {
        super(name);
    }

    public void setShutdownLatch(CountDownLatch shutdownLatch) {
        getAtomicStartSupport().assertNotStarted();

        this.shutdownLatch = shutdownLatch;
    }

    /**
     * Validates the settings, then starts the thread.
     *
     * @throws IllegalStateException if already started or a setting is missing
     */
    @Override
    public void start() {
        getAtomicStartSupport().assertNotStartedAndSetStarted();

        validateAtStart();

        super.start();
    }

    @Override
    public void run() {
        Logger log = getLogger();
        try {
            call();
        }
        catch (Throwable t) {
            if (isInterrupted() || Exceptions.isCauseInterruption(t)) {
                if (log.isDebugEnabled()) {
                    log.debug("Ended by interruption", t);
                }
            }
            else {
                log.error("Ended by failure", t);
            }
        }
        finally {
            shutdownLatch.countDown();
        }
    }

    /**
     * The thread's work; returns or throws when the thread is to end.
     */
    protected abstract void call() throws Exception;

    /**
     * Checks the settings; subclasses add their own checks after calling this one.
     */
    protected void validateAtStart() {
        if (shutdownLatch == null) {
            throw new IllegalStateException("shutdownLatch not set");
        }
    }

    /**
     * Sleeps; an interruption ends the sleep with InterruptedException, which ends {@link #call()}
     * with the interrupted flag cleared, so that its clean-up may still talk to the broker.
     */
    protected void sleepFor(long millis) throws InterruptedException {
        Thread.sleep(millis);
    }

    protected AtomicStartSupport getAtomicStartSupport() {
        return atomicStartSupport;
    }

    protected synchronized Logger getLogger() {
        return logger;
    }

    protected synchronized void setLogger(Logger logger) {
        this.logger = logger;
    }
}
