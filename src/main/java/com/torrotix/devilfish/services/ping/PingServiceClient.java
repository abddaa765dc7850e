package com.torrotix.devilfish.services.ping;

import com.torrotix.devilfish.common.InternalServiceException;

import java.io.IOException;

/**
 * The client interface for a remote accessible Ping Service instance. The
 * PingServiceClient allows remote processes to send ping requests to
 * an running instance of the Ping Service. A remote client typically 
 * connects to antoher process running on another host using either
 * JMS or HTTP protocols. The proxy classes for this interface
 * implement the underlying communications mechanisms.
 * 
 * A client instance is created using an instance of the 
 * PingServiceClientFactory interface. The client instance type will
 * depend on the factory implementation. For example, a factory which
 * create clients that use JMS for communication will client instances that
 * communicate synchronously using messages.
 * 
 * The factory is created locaklly and the
 * creation methods are called directly rather than being invoked on
 * a remote instance. The factory interface is used rather than a static
 * method to provide better testability of the factory client classes.
 */
public abstract class PingServiceClient {
	/**
	 * Sends a ping request to a remote instance of the PingService implementation.
	 * 
	 * @throws IOException if a network or communication error occurs
	 * @throws InternalServiceException if an error occurs on the server side
	 */
	public abstract void ping()
	throws IOException, InternalServiceException;
}
