/*
 * Lets one thread wait for a socket that another thread delivers. connect stores the socket and
 * wakes a waiter, and await blocks until a socket is present or the timeout passes. Both use this
 * object's monitor, and each instance takes a nonzero id from a shared counter.
 */
package com.torrotix.devilfish.services.socket;

import java.io.IOException;
import java.net.Socket;
import java.net.SocketAddress;

import org.apache.log4j.Logger;

public class ConnectionRendezvous {
    private static final Logger log = Logger.getLogger(ConnectionRendezvous.class);

    private static int idCounter = 1;

    /**
     * Wait limit in milliseconds, read from the named system property; it defaults to 10000 when
     * the property is unset or not a number.
     */
    static final long rendezvousTimeout =
        Long.getLong(
            "com.torrotix.anthill3.announceIntervalMillis",
            10000);

    private static synchronized int newId() {
        int id = idCounter++;
        // After overflow the counter runs through negative values, and zero is skipped by
        // resetting to 1.
        if (id == 0) id = idCounter = 1;
        return id;
    }

    private final int id = newId();

    public int getId() {
        return id;
    }

    private Socket socket;

    public synchronized void connect(Socket socket) {
        if (socket == null) {
            throw new NullPointerException("socket");
        }

        if (log.isDebugEnabled()) {
            SocketAddress remoteAddress = socket.getRemoteSocketAddress();
            log.debug("Socket rendezvous from " + remoteAddress);
        }

        this.socket = socket;

        // Wakes one thread blocked in await on this object.
        notify();
    }

    public synchronized Socket await()
        throws IOException, InterruptedException {
        if (log.isDebugEnabled()) {
            log.debug("Waiting for connection rendezvous");
        }

        long time = System.currentTimeMillis();
        long timeout = rendezvousTimeout;
        long deadline = timeout + time;
        // Timeout is recomputed from a fixed deadline, so early wakeups don't extend the total
        // wait. For example, if the thread wakes at 4000 ms with no socket, it waits 6000 more.
        // The 0 < timeout guard also prevents wait(0), which would block without limit.
        for (;
                socket == null && (0 < timeout);
                timeout = deadline - System.currentTimeMillis()) {
            wait(timeout);
        }

        if (socket == null) {
            throw new IOException("Rendezvous timed out");
        }

        if (log.isDebugEnabled()) {
            time = System.currentTimeMillis() - time;
            log.debug("Connection rendezvous completed in " + time + "ms");
        }

        return socket;
    }
}
