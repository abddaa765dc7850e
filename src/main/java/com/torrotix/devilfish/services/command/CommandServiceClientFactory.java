/*
 * Abstract service, always reporting the fixed name CommandServiceClientFactory, whose subclasses
 * turn a ServiceEndpoint into a CommandServiceClient that sends commands to that endpoint.
 */
package com.torrotix.devilfish.services.command;

import com.torrotix.devilfish.client.ServiceEndpoint;
import com.torrotix.devilfish.server.Service;

public abstract class CommandServiceClientFactory implements Service {
	

    //**********************************************************************************************
    // CLASS
    //**********************************************************************************************
	public static final String SERVICE_NAME = "CommandServiceClientFactory";
	

    /**
     * {@inheritDoc}
     */
    public String getServiceName() {
        return SERVICE_NAME;
    }
    
	
	/**
	 * Subclasses supply the client; the base class contributes only the service name.
	 */
	public abstract CommandServiceClient newCommandServiceClient(ServiceEndpoint endpoint);
}
