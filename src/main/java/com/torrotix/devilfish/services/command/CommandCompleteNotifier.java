package com.torrotix.devilfish.services.command;

import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * Lets threads block until a corresponding CommandExecutionThread is complete.
 */
class CommandCompleteNotifier {
    private static final Logger log = Logger.getLogger(CommandCompleteNotifier.class);

    /**
     * Volatile because the public await() reads this flag outside the monitor after the
     * synchronized wait returns.
     */
    private volatile boolean complete = false;

    /**
     * Constructor.
     */
    public CommandCompleteNotifier() {
        // intentionally blank
    }

    /**
     * Signals all of the waiting threads that the command has completed.
     */
    public void complete() {
        if (log.isDebugEnabled()) {
            log.debug("Command completed, signalling waiters");
        }
        
        // The flag is set before notifyAll so that woken waiters see it and leave their loop. A
        // waiter that checked the flag just before this line is already waiting, because countDown
        // needs the monitor that wait releases.
        complete = true;
        countDown();
    }

    /**
     * Blocks until command is signaled complete, or the timeout expires.
     * 
     * @param timeout A timeout value in milliseconds.  Pass <code>0</code> to 
     * make this call unblocking.
     * @return true if the command has completed, false otherwise.
     * @throws InterruptedException
     */
    public boolean await(long timeout) throws InterruptedException {
        long start = 0;
        if (log.isDebugEnabled()) {
            start = System.currentTimeMillis();
            log.debug("Waiting for command completion; timeout = " + timeout + "ms");
        }
        
        // timedOut only feeds the debug log. The caller gets the flag itself.
        boolean timedOut = !await(timeout, TimeUnit.MILLISECONDS);

        if (log.isDebugEnabled()) {
            // start stays 0 if debug logging was switched on between the two checks.
            if (start != 0) {
                long duration = System.currentTimeMillis() - start;
                log.debug("Waited for " + duration + " ms");
            }
            
            if (timedOut) {
                log.debug("Wait ended on timeout");
            }
            else {
                log.debug("Wait ended on signal");
            }
            
            log.debug("Command complete: " + complete);
        }
            
        return complete;
    }

    private synchronized void countDown() {
        notifyAll();
    }

    /**
     * A timeout of 0 or less makes endOfWait no later than now, so the loop is skipped and false
     * is returned.
     */
    private synchronized boolean await(long timeout, TimeUnit unit) throws InterruptedException {
        long now = System.currentTimeMillis();
        long endOfWait = now + unit.toMillis(timeout);
        while (!complete && now < endOfWait) {
            // The argument is always positive here, because wait(0) would block with no deadline.
            wait(endOfWait - now);
            now = System.currentTimeMillis();
        }
        // This reports whether the deadline had not passed. A completion observed after the
        // deadline still counts as a timeout.
        return now < endOfWait;
    }
}
