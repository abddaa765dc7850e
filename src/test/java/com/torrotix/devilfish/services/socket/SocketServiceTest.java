/*
 * Tests socket creation in SocketService and the ConnectionRendezvous hand-off. The socket timeout
 * comes from a system property named after the SocketService class. It is set inside a test and
 * cleared after each one so it does not carry over. An interval property is set to 300 once before
 * any test runs.
 */
package com.torrotix.devilfish.services.socket;

import static org.junit.Assert.*;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

public class SocketServiceTest {

    @BeforeClass
    public static void shortRendezvous() {
        System.setProperty("com.torrotix.anthill3.announceIntervalMillis", "300");
    }

    @After
    public void clearTimeouts() {
        System.clearProperty(SocketService.class.getName() + ".socketTimeoutSecs");
    }

    @Test
    public void createSocketConnectsWithTheConfiguredTimeouts() throws Exception {
        // Seven seconds, which the socket reports as an SO_TIMEOUT of 7000 milliseconds.
        System.setProperty(SocketService.class.getName() + ".socketTimeoutSecs", "7");
        InetAddress loopback = InetAddress.getLoopbackAddress();
        try (ServerSocket listener = new ServerSocket(0, 1, loopback);
             Socket socket = new SocketService().createSocket("agent", loopback, listener.getLocalPort())) {
            assertTrue(socket.isConnected());
            assertEquals(7000, socket.getSoTimeout());
            assertTrue(socket.getKeepAlive());
        }
    }

    @Test
    public void refusedConnectionNamesHostAndPort() throws Exception {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        int port;
        // Binding and then closing a listener yields a port with nothing listening, so the connect
        // below is refused.
        try (ServerSocket closed = new ServerSocket(0, 1, loopback)) {
            port = closed.getLocalPort();
        }
        try {
            new SocketService().createSocket("agent", loopback, port);
            fail();
        }
        catch (IOException e) {
            // The message names the host and port, and the underlying connect failure is kept as
            // the cause.
            assertEquals("Error creating socket to " + loopback.getHostName() + ":" + port, e.getMessage());
            assertNotNull(e.getCause());
        }
    }

    @Test
    public void rendezvousHandsOverTheSocketOrTimesOut() throws Exception {
        final ConnectionRendezvous rendezvous = new ConnectionRendezvous();
        final Socket socket = new Socket();
        // connect runs on another thread, so the await on this thread receives that same socket.
        new Thread(() -> rendezvous.connect(socket)).start();
        assertSame(socket, rendezvous.await());

        try {
            // Nothing ever connects to this rendezvous, so await gives up with an IOException.
            new ConnectionRendezvous().await();
            fail();
        }
        catch (IOException e) {
            assertEquals("Rendezvous timed out", e.getMessage());
        }
    }
}
