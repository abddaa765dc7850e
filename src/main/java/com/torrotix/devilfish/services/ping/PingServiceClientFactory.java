package com.torrotix.devilfish.services.ping;

import com.torrotix.devilfish.client.ServiceEndpoint;
import com.torrotix.devilfish.server.Service;

/**
 * A factory interface for PingServiceClien instances. This interface is
 * used as an abstraction layer to isolate that classes that use a PingServiceClient
 * from the communication mechanisms that underly its implementation. An 
 * implementor of this interface determines the communication protocol used
 * by the PingServiceClient implementation.
 */
public abstract class PingServiceClientFactory implements Service {
	public static final String SERVICE_NAME = "PingServiceClientFactory";
	
	/*
	 * Instance members
	 */
	
	public String getServiceName() {
		return SERVICE_NAME;
	}
	
	/**
	 * Creates a new PingServiceClient instance that can communicate with a 
	 * PingService instance at the given server endpoit.
	 */
	public abstract PingServiceClient newPingServiceClient(ServiceEndpoint endpoint);
}
