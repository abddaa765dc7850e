package com.torrotix.devilfish.services.socket;

import com.torrotix.devilfish.server.Service;
import com.torrotix.devilfish.server.ServiceRegistry;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.SocketFactory;

/**
 * A service that provides sockets.  See the documentation on the
 * constructor for a description of the settings.
 */
public
class SocketService
implements Service {
    /**
     * The name of this service.
     */
    public final static String SERVICE_NAME = "SocketService";

    /**
     * The property key used to set the connection timeout in seconds.
     * This is the period of time in which the socket connection must
     * be created.  The default is 30 seconds.
     */
    private final static String CONNECTION_TIMEOUT_KEY = SocketService.class.getName() + ".connectionTimeoutSecs";

    /**
     * The default connection timeout in seconds
     * @see #CONNECTION_TIMEOUT_KEY
     */
    private final static int CONNECTION_TIMEOUT_DEFAULT = 30;

    /**
     * The property key used to set the socket timeout in seconds.
     * This is the period of time after which a connection on a
     * socket will terminate if there is no communication on the
     * line.  The default is 120 seconds.
     */
    private final static String SOCKET_TIMEOUT_KEY = SocketService.class.getName() + ".socketTimeoutSecs";

    /**
     * The default socket timeout in seconds
     * @see #SOCKET_TIMEOUT_KEY
     */
    private final static int SOCKET_TIMEOUT_DEFAULT = 120;


    /**
     * Returns the instance registered with the ServiceRegistry.
     * @exception NullPointerException is thrown if no instance is registered
     */
    public static
    SocketService getInstance() {
        SocketService result = null;

        // get the service from the service registry
        ServiceRegistry registry = ServiceRegistry.getInstance();
        result = (SocketService) registry.getService(SERVICE_NAME);
        if (result == null) {
            // Before failing, the registered service names are printed to help find why this
            // service is absent.
            String[] serviceNameArray = registry.getServiceNameArray();
            System.out.println("There are " + serviceNameArray.length + " services registered");
            for (int i = 0; i < serviceNameArray.length; i++) {
                System.out.println("Service " + i + ": " + serviceNameArray[i]);
            }
            throw new NullPointerException(
                SERVICE_NAME + " is not registered with the ServiceRegistry");
        }

        return result;
    }


    private final SocketFactory socketFactory;


    /**
     * Creates the socket service using the default socket factory.
     * @see #SocketService(SocketFactory)
     */
    public
    SocketService() {
        this(SocketFactory.getDefault());
    }


    /**
     * Creates the socket service only with a socket factory.  Timeout settings
     * for the service are read from System properties.
     * @see Socket
     * @see java.net
     * @param socketFactory the SocketFactory to use
     * @see javax.net.SocketFactory
     * @exception NullPointerException is thrown if any argument is null
     */
    public
    SocketService(
        SocketFactory socketFactory
    ) {
        super();

        // check arguments
        if (socketFactory == null) {
            // The null check makes a missing factory fail at construction rather than on the first
            // connection.
            throw new NullPointerException("socketFactory");
        }

        this.socketFactory = socketFactory;
    }


    /**
     * Returns the socket factory that this object uses to make connections.
     */
    public
    SocketFactory getSocketFactory() {
        return socketFactory;
    }


    /**
     * Returns the standard name of this service.
     */
    public
    String getServiceName() {
        return SERVICE_NAME;
    }


    /**
     * Create a socket connection to the InetAddress and port given.
     * @param address the address to connect the socket to
     * @param port the port to connect the socket to
     * @return the Socket that is configured as wished
     * @throws IOException if the Socket cannot be created
     */
    public
    Socket createSocket(
        String endpointId,
        InetAddress address,
        int port
    ) throws IOException {
        // This delegates to the overload with this service's own factory, so both paths share the
        // same timeouts and options.
        return createSocket(endpointId, socketFactory, address, port);
    }


    /**
     * Create a socket using the given SocketFactory and connect it with the
     * configured timeouts.
     * @param socketFactory the socket factory to use
     * @param address the address to connect the socket to
     * @param port the port to connect the socket to
     * @return the Socket that is configured as wished
     * @throws IOException if the Socket cannot be created
     */
    public
    Socket createSocket(
        String endpointId,
        SocketFactory socketFactory,
        InetAddress address,
        int port
    ) throws IOException {
        // read timeout values
        int sockTimeout = Integer.getInteger(SOCKET_TIMEOUT_KEY, SOCKET_TIMEOUT_DEFAULT);
        // The properties are read on every call, so changes apply to later sockets. A missing or
        // non-numeric property falls back to the default.
        int connTimeout = Integer.getInteger(CONNECTION_TIMEOUT_KEY, CONNECTION_TIMEOUT_DEFAULT);
        // Negative settings are clamped to 0, so they mean "no timeout". Passed through unchanged,
        // setSoTimeout and connect would throw IllegalArgumentException.
        if (sockTimeout < 0) {
            sockTimeout = 0;
        }
        if (connTimeout < 0) {
            connTimeout = 0;
        }
        
        // create the socket
        Socket socket = socketFactory.createSocket();
        
        // set socket options
        socket.setKeepAlive(true);
        // Reuse-address has to be set before the socket is bound, and connect binds it implicitly,
        // so this must stay ahead of connect.
        socket.setReuseAddress(true);
        // Both timeouts are converted from seconds to milliseconds here and at connect; the
        // default 120 becomes 120000 ms. A value of 0 makes reads wait with no limit.
        socket.setSoTimeout(sockTimeout * 1000);
        try {
            // A connect timeout of 0 waits with no limit; the default 30 becomes 30000 ms.
            socket.connect(new InetSocketAddress(address, port), connTimeout * 1000);
        }
        catch (IOException e) {
            socket.close();
            // The wrapper adds the host and port to the message, and initCause keeps the original
            // failure. getHostName may do a reverse lookup.
            IOException ioe = new IOException(
                "Error creating socket to " + address.getHostName() + ":" + port
            );
            ioe.initCause(e);
            throw ioe;
        }
        
        return socket;
    }
}
