package com.torrotix.commons.util.concurrent;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Makes threads named after the factory and numbered from 1, daemon or not.
 */
public class NamedThreadFactory implements ThreadFactory {

    /**
     * Whether the threads made keep the JVM alive.
     */
    public enum ThreadMode {
        DAEMON,
        NON_DAEMON
    }

    private final String name;
    private final ThreadMode mode;
    private final AtomicInteger count = new AtomicInteger();

    public NamedThreadFactory(String name, ThreadMode mode) {
        this.name = name;
        this.mode = mode;
    }

    public Thread newThread(Runnable r) {
        Thread thread = new Thread(r, name + "-" + count.incrementAndGet());
        thread.setDaemon(mode == ThreadMode.DAEMON);
        return thread;
    }
}
