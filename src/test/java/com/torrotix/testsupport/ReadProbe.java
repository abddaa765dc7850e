package com.torrotix.testsupport;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A payload of a class that no service expects; counts how often a receiver deserialized one.
 */
public class ReadProbe implements Serializable {
    private static final long serialVersionUID = 1L;

    public static final AtomicInteger READS = new AtomicInteger();

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        READS.incrementAndGet();
    }
}
