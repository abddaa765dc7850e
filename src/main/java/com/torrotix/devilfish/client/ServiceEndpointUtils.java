package com.torrotix.devilfish.client;

import com.torrotix.devilfish.services.socket.SocketService;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.SocketFactory;

/**
 * Opens and closes the socket connections of the socket protocol's clients.
 */
public class ServiceEndpointUtils {
    private static final ServiceEndpointUtils instance = new ServiceEndpointUtils();

    public static ServiceEndpointUtils getInstance() {
        return instance;
    }

    /**
     * Connects to the endpoint through the registered SocketService.
     */
    public Socket getSocketConnection(DvlfServiceEndpoint endpoint) throws IOException {
        return SocketService.getInstance().createSocket(endpoint.getEndpointId(),
            InetAddress.getByName(endpoint.getAddress()), endpoint.getPort());
    }

    /**
     * Connects to the endpoint through the registered SocketService, with the given factory.
     */
    public Socket getSocketConnection(SocketFactory socketFactory, DvlfServiceEndpoint endpoint)
    throws IOException {
        return SocketService.getInstance().createSocket(endpoint.getEndpointId(), socketFactory,
            InetAddress.getByName(endpoint.getAddress()), endpoint.getPort());
    }

    public void closeInputStream(InputStream in) {
        if (in != null) {
            try {
                in.close();
            }
            catch (IOException e) {
                // No action; this is a cleanup task.
            }
        }
    }

    public void closeOutputStream(OutputStream out) {
        if (out != null) {
            try {
                out.close();
            }
            catch (IOException e) {
                // No action; this is a cleanup task.
            }
        }
    }

    public void closeSocketConnection(Socket socket) {
        if (socket != null) {
            try {
                socket.close();
            }
            catch (IOException e) {
                // No action; this is a cleanup task.
            }
        }
    }
}
