package com.torrotix.devilfish.server.dvlf;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketAddress;

/**
 * The server side of a service on the socket protocol. DelegatingConnectionHandler finds it for
 * a service as {@code <service package>.dvlf.<service class>Handler}, made with the service.
 * It is called after the service name was answered OK, to read the method name and serve it.
 */
public interface Handler {

    void handleConnection(InputStream in, OutputStream out, SocketAddress remoteAddress)
    throws IOException, ClassNotFoundException;

}
