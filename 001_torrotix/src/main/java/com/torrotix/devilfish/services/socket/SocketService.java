package com.torrotix.devilfish.services.socket;

import com.torrotix.devilfish.server.Service;
import com.torrotix.devilfish.server.ServiceRegistry;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.SocketFactory;

/**
 * Performs services related to sockets including:
 * <ul>
 * <li>creating socket connections
 * </ul>
 */
public class SocketService
implements Service {
    /*
     * Class members
     */
    public static final String SERVICE_NAME = "SocketService";

    private static final String CONNECTION_TIMEOUT_KEY = "com.torrotix.devilfish.services.socket.SocketService.connectionTimeoutSecs";
    private static final int CONNECTION_TIMEOUT_DEFAULT = 30; // seconds

    private static final String SOCKET_TIMEOUT_KEY = "com.torrotix.devilfish.services.socket.SocketService.socketTimeoutSecs";
    private static final int SOCKET_TIMEOUT_DEFAULT = 120; // seconds

    /*
     * Instance members
     */
    private final SocketFactory socketFactory;

    /**
     * @return the <code>SocketService</code> instance
     *
     * @throws NullPointerException if the service is not in the service registry
     */
    public static SocketService getInstance() {
        SocketService result = null;

        ServiceRegistry registry = ServiceRegistry.getInstance();
        result = (SocketService) registry.getService(SERVICE_NAME);
        if (result == null) {
            throw new NullPointerException("SocketService is not registered with the ServiceRegistry");
        }

        return result;
    }

    /**
     * Creates a new <code>SocketService</code> instance
     * that uses the default socket factory.
     */
    public SocketService() {
        this(SocketFactory.getDefault());
    }

    /**
     * Creates a new <code>SocketService</code> instance
     * that uses the given socket factory.
     */
    public SocketService(SocketFactory socketFactory) {
        this.socketFactory = socketFactory;
    }

    @Override
    public String getServiceName() {
        return SERVICE_NAME;
    }

    public Socket createSocket(String endpointId, InetAddress address, int port)
    throws IOException {
        Socket result = this.createSocket(endpointId, this.socketFactory, address, port);
        return result;
    }

    public Socket createSocket(String endpointId, SocketFactory socketFactory, InetAddress address, int port)
    throws IOException {
        int sockTimeout = Integer.getInteger(SOCKET_TIMEOUT_KEY, SOCKET_TIMEOUT_DEFAULT);
        int connTimeout = Integer.getInteger(CONNECTION_TIMEOUT_KEY, CONNECTION_TIMEOUT_DEFAULT);

        if (sockTimeout < 0) {
            sockTimeout = 0;
        }
        if (connTimeout < 0) {
            connTimeout = 0;
        }

        Socket socket = socketFactory.createSocket();
        socket.setKeepAlive(true);
        socket.setReuseAddress(true);
        socket.setSoTimeout(sockTimeout * 1000); // timeout for read operations
        try {
            socket.connect(new InetSocketAddress(address, port), connTimeout * 1000); // timeout for connect operations
        }
        catch (IOException e) {
            IOException ioe = new IOException("Error creating socket to "
                    + address.getHostName()+ ":" + port);
            ioe.initCause(e);
            throw ioe;
        }

        return socket;
    }

}
