package com.torrotix.concurrent;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A count down latch that runs an action once, on the thread whose count down brings it to zero.
 */
public class ActionCountDownLatch extends CountDownLatch {
    private final Runnable action;
    private final AtomicBoolean actionRun = new AtomicBoolean(false);

    public ActionCountDownLatch(int count, Runnable action) {
        super(count);
        if (action == null) {
            throw new NullPointerException("action");
        }
        this.action = action;
    }

    @Override
    public void countDown() {
        super.countDown();
        if (getCount() == 0 && actionRun.compareAndSet(false, true)) {
            action.run();
        }
    }
}
