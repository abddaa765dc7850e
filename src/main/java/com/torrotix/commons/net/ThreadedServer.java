package com.torrotix.commons.net;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import javax.net.ServerSocketFactory;

import org.apache.log4j.Logger;

/**
 * Listens on a port and hands each connection to its connection handler on a thread of its own.
 * The handler registers itself when it is made with this server; the socket that the handler
 * returns is closed when it is done.
 */
public class ThreadedServer {
    private static final Logger log = Logger.getLogger(ThreadedServer.class);

    private final ServerSocketFactory serverSocketFactory;
    private final int port;
    private final InetAddress bindAddress;
    private ConnectionHandlerBase2 connectionHandler;
    private ServerSocket serverSocket;
    private Thread acceptThread;

    /**
     * @param serverSocketFactory makes the listening socket
     * @param port the port, 0 for any free port
     * @param bindAddress the address to listen on, null for all
     */
    public ThreadedServer(ServerSocketFactory serverSocketFactory, int port, InetAddress bindAddress) {
        this.serverSocketFactory = serverSocketFactory;
        this.port = port;
        this.bindAddress = bindAddress;
    }

    public void setConnectionHandler(ConnectionHandlerBase2 connectionHandler) {
        this.connectionHandler = connectionHandler;
    }

    /**
     * Opens the listening socket and starts accepting connections.
     */
    public synchronized void start() throws IOException {
        if (connectionHandler == null) {
            throw new IllegalStateException("No connection handler");
        }
        serverSocket = serverSocketFactory.createServerSocket(port, 50, bindAddress);
        acceptThread = new Thread("ThreadedServer:" + serverSocket.getLocalPort()) {
            @Override
            public void run() {
                acceptConnections();
            }
        };
        acceptThread.setDaemon(true);
        acceptThread.start();
    }

    /**
     * Returns the port that the server listens on.
     */
    public int getLocalPort() {
        return serverSocket.getLocalPort();
    }

    /**
     * Stops accepting connections.
     */
    public synchronized void stop() {
        if (serverSocket != null) {
            try {
                serverSocket.close();
            }
            catch (IOException e) {
                log.warn("Error closing server socket", e);
            }
        }
    }

    private void acceptConnections() {
        while (!serverSocket.isClosed()) {
            try {
                final Socket socket = serverSocket.accept();
                Thread thread = new Thread("ThreadedServer connection " + socket.getRemoteSocketAddress()) {
                    @Override
                    public void run() {
                        handle(socket);
                    }
                };
                thread.setDaemon(true);
                thread.start();
            }
            catch (IOException e) {
                if (!serverSocket.isClosed()) {
                    log.error("Error accepting connection", e);
                }
            }
        }
    }

    private void handle(Socket socket) {
        Socket toClose = socket;
        try {
            toClose = connectionHandler.handleConnection2(socket);
        }
        catch (Throwable t) {
            log.error("Error handling connection from " + socket.getRemoteSocketAddress(), t);
        }
        finally {
            if (toClose != null) {
                try {
                    toClose.close();
                }
                catch (IOException e) {
                    // No action; this is a cleanup task.
                }
            }
        }
    }
}
