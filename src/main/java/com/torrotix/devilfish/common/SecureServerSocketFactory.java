/*
 * Wraps the server socket factory of a given SSLContext so that every server socket made through
 * these three overloads demands a client certificate during the TLS handshake. Each overload
 * delegates to the SSL factory, casts the result to SSLServerSocket and sets need-client-auth
 * before returning it, so callers that only know the plain ServerSocketFactory type still get
 * mutually authenticated sockets.
 */
package com.torrotix.devilfish.common;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

import javax.net.ServerSocketFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;

public class SecureServerSocketFactory extends ServerSocketFactory {

    /**
     * Taken from the context once at construction; the context's key and trust managers therefore
     * decide which certificates are presented and accepted.
     */
    private SSLServerSocketFactory serverSocketFactory;
    
    
    public SecureServerSocketFactory(SSLContext sslContext) {
        serverSocketFactory = sslContext.getServerSocketFactory();
    }


    /**
     * Creates an SSL socket that needs client authentication.
     */
    @Override
	public ServerSocket createServerSocket(int port) throws IOException {
		SSLServerSocket serverSocket = (SSLServerSocket)serverSocketFactory.createServerSocket(port);
		// Need rather than want: a client that sends no certificate fails the handshake instead of
		// connecting anonymously.
		serverSocket.setNeedClientAuth(true);
		return serverSocket;
	}


    /**
     * Creates an SSL socket that needs client authentication.
     */
    @Override
	public ServerSocket createServerSocket(int port, int backlog) throws IOException {
		SSLServerSocket serverSocket = (SSLServerSocket)serverSocketFactory.createServerSocket(port, backlog);
		serverSocket.setNeedClientAuth(true);
		return serverSocket;
	}


    /**
     * Creates an SSL socket that needs client authentication.
     */
    @Override
	public ServerSocket createServerSocket(int port, int backlog, InetAddress bindAddr) throws IOException {
		SSLServerSocket serverSocket = (SSLServerSocket)serverSocketFactory.createServerSocket(port, backlog, bindAddr);
		serverSocket.setNeedClientAuth(true);
		return serverSocket;
	}

}
