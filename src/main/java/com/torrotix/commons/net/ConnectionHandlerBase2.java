package com.torrotix.commons.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * Handles the connections of a ThreadedServer; made with the server, it registers itself there.
 */
public abstract class ConnectionHandlerBase2 {
    protected ConnectionHandlerBase2(ThreadedServer server) {
        server.setConnectionHandler(this);
    }

    /**
     * Handles a connection.
     * @return the socket for the server to close, or null where the handler took it over
     */
    public Socket handleConnection2(Socket socket) throws IOException {
        handleConnection(socket.getInputStream(), socket.getOutputStream());
        return socket;
    }

    public abstract void handleConnection(InputStream in, OutputStream out) throws IOException;
}
