package com.torrotix.devilfish.server.dvlf;

import java.io.IOException;
import java.net.Socket;

/**
 * A handler that takes the whole socket over; it closes the socket itself.
 */
public interface SocketHandler extends Handler {

    void handleSocket(Socket socket) throws IOException, ClassNotFoundException;

}
