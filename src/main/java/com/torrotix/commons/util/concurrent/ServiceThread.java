package com.torrotix.commons.util.concurrent;

import com.torrotix.commons.util.Exceptions;

import java.util.concurrent.CountDownLatch;

import org.apache.log4j.Logger;

/**
 * A thread of a {@link Service}: {@link #run()} calls {@link #doRun()} and counts the shutdown
 * latch down as the thread ends, however {@link #doRun()} ended.
 */
public abstract class ServiceThread extends Thread {

    private final CountDownLatch shutdownLatch;

    /**
     * @param name the thread name
     * @param shutdownLatch counted down once when the thread ends; must not be null
     */
    public ServiceThread(String name, CountDownLatch shutdownLatch) {
        super(name);
        if (shutdownLatch == null) {
            throw new NullPointerException("shutdownLatch");
        }
        this.shutdownLatch = shutdownLatch;
    }

    @Override
    public final void run() {
        try {
            doRun();
        } catch (Throwable t) {
            if (Exceptions.isCauseInterruption(t)) {
                getLogger().debug(getName() + " interrupted", t);
            } else {
                getLogger().error(getName() + " failed: " + t, t);
            }
        } finally {
            shutdownLatch.countDown();
        }
    }

    /**
     * The work of the thread; it should end when the thread is interrupted.
     * @throws Exception on failure; it is logged
     */
    protected abstract void doRun() throws Exception;

    /**
     * @return the log of the thread
     */
    protected abstract Logger getLogger();
}
