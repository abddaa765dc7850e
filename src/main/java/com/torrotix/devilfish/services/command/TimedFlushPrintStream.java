/*
 * Wraps an OutputStream as a PrintStream that flushes itself a fixed delay after a write, instead
 * of on every write. Each write marks the stream as needing a flush and, if no flush is pending,
 * schedules one on a shared timer pool, so a burst of writes ends in a single flush. The scheduled
 * runner flushes and, if more writes arrived meanwhile, schedules the next one. All timer state is
 * guarded by one lock. Closing stops the timer for good before the stream closes.
 */
package com.torrotix.devilfish.services.command;

import com.torrotix.commons.util.concurrent.NamedThreadFactory;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * A TimedFlushPrintStream is similar to a regular PrintStream, except that the stream
 * automatically flushes itself after a delay from the first write. 
 */
class TimedFlushPrintStream extends PrintStream {

    
    //**********************************************************************************************
    // CLASS
    //**********************************************************************************************
    private final static Logger log = Logger.getLogger(TimedFlushPrintStream.class);
    /**
     * Shared by every stream of this class, with four core threads, so flushes of many streams run
     * on the same small pool.
     */
    private final static ScheduledThreadPoolExecutor timer = new ScheduledThreadPoolExecutor(
            4,
            new NamedThreadFactory("TimedFlushPrintStream-Timer", NamedThreadFactory.ThreadMode.DAEMON));

    static TimedFlushPrintStream create(OutputStream out, long flushDelayMillis) {
        return new TimedFlushPrintStream(out, flushDelayMillis);
    }
    
    
    //**********************************************************************************************
    // INSTANCE
    //**********************************************************************************************
    private final long flushDelayMillis;
    /**
     * Null when the delay is not positive, since no flush is ever scheduled then.
     */
    private final Runnable flushRunner;
    private final Object flushTimerLock = new Object();
    /**
     * Non-null exactly while a flush is scheduled and has not yet finished; needsFlush records
     * writes since the last flush began, and timerStopped, once set by close, blocks all further
     * scheduling.
     */
    private Future<?> timerFuture;
    private boolean timerStopped;
    private boolean needsFlush;
    
    
    //**********************************************************************************************
    // CONSTRUCTOR
    //**********************************************************************************************
    /**
     * Constructor
     * @param flushDelayMillis if positive, schedules a flush after the first write.  To avoid
     * interleaving, the timer starts with the first write after the previous timeout.
     */
    private TimedFlushPrintStream(OutputStream out, long flushDelayMillis) {
        // Auto-flush is on only for a delay of exactly zero; a negative delay gets neither
        // auto-flush nor a timer, so its data is flushed only by an explicit flush or close.
        super(out, flushDelayMillis == 0);
        this.flushDelayMillis = flushDelayMillis;
        if (flushDelayMillis > 0) {
            this.flushRunner = createFlushRunner();
        } else {
            this.flushRunner = null;
        }
    }
    
    
    //**********************************************************************************************
    // API
    //**********************************************************************************************
    @Override
    public void close() {
        // Stopping first keeps a pending flush from being scheduled or rescheduled after the
        // stream is closed.
        stopFlushTimer();
        super.close();
    }

    @Override
    public void write(byte[] b) throws IOException {
        super.write(b);
        startFlushTimer();
    }

    @Override
    public void write(byte[] buf, int off, int len) {
        super.write(buf, off, len);
        startFlushTimer();
    }

    @Override
    public void write(int b) {
        super.write(b);
        startFlushTimer();
    }


    //**********************************************************************************************
    // PRIVATE
    //**********************************************************************************************
    // begins a flush timer if not already active
    private void startFlushTimer() {
        if (flushDelayMillis <= 0) {
            // no delay, no timer
            return;
        } else {
            synchronized (flushTimerLock) {
                if (log.isDebugEnabled()) {
                    log.debug("Queueing flush");
                }
                // Writes during a pending flush only set the flag, e.g. with a 500 ms delay,
                // writes at 0, 100 and 300 ms all go out in one flush at 500 ms, and a write at
                // 600 ms starts a new timer ending at 1100 ms.
                needsFlush = true;
                if (timerFuture == null) {
                    enableTimer();
                }
            }
        }
    }
    
    // stops a flush timer if it exists.
    private void stopFlushTimer() {
        if (flushDelayMillis <= 0) {
            // no delay, no timer
            return;
        } else {
            synchronized (flushTimerLock) {
                if (!timerStopped) {
                    if (log.isDebugEnabled()) {
                        log.debug("Stopping flush timer");
                    }
                    Future<?> f = timerFuture;
                    timerFuture = null;
                    needsFlush = false;
                    timerStopped = true;     // ensure no timers in the future
                    if (f != null) {
                        // Passing false cancels only a flush still waiting; one already running is
                        // allowed to finish.
                        f.cancel(false);
                    }
                }
            }
        }
    }
    
    // enables the timer
    private void enableTimer() {
        assert Thread.holdsLock(flushTimerLock);
        assert timerFuture == null;
        if (timerStopped) {
            // do nothing
        } else {
            if (log.isDebugEnabled()) {
                log.debug("Scheduling flush with " + flushDelayMillis + "ms delay");
            }
            timerFuture = timer.schedule(flushRunner, flushDelayMillis, TimeUnit.MILLISECONDS);
        }
    }
    
    private Runnable createFlushRunner() {
        return new Runnable() {
            public void run() {
                try {
                    try {
                        synchronized (flushTimerLock) {
                            // Cleared before flushing, so any write that lands while flush() runs
                            // sets it again and is picked up in the finally block below.
                            needsFlush = false;
                        }
                        if (log.isDebugEnabled()) {
                            log.debug("Flushing stream");
                        }
                        TimedFlushPrintStream.this.flush();
                    } finally {
                        synchronized (flushTimerLock) {
                            timerFuture = null;
                            // Writes made during this flush may not have been flushed, so another
                            // delayed flush is scheduled unless the stream was closed.
                            if (needsFlush) {
                                needsFlush = false;
                                enableTimer();
                            }
                        }
                    }
                } catch (Throwable t) {
                    // Logged here because an exception in a scheduled task would otherwise be kept
                    // only in its Future, which nothing reads.
                    log.error("Exception in flush timer", t);
                }
            }
        };
    }
}
