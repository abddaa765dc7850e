/*
 * Wraps a socket's input so that closing the stream also closes the socket.
 */
package com.torrotix.commons.net;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;

/**
 * An input stream that closes its socket when it is closed.
 */
public class SocketClosingInputStream extends FilterInputStream {
    private final Socket socket;

    public SocketClosingInputStream(InputStream in, Socket socket) {
        super(in);
        this.socket = socket;
    }

    public SocketClosingInputStream(Socket socket) throws IOException {
        this(socket.getInputStream(), socket);
    }

    @Override
    public void close() throws IOException {
        try {
            super.close();
        }
        finally {
            // This runs even when closing the wrapped stream throws, so the socket is closed
            // either way.
            socket.close();
        }
    }
}
