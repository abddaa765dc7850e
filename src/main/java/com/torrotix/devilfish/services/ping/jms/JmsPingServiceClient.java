package com.torrotix.devilfish.services.ping.jms;

import com.torrotix.devilfish.client.ServiceEndpoint;
import com.torrotix.devilfish.common.InternalServiceException;
import com.torrotix.devilfish.server.jms.ServiceReply;
import com.torrotix.devilfish.server.jms.ServiceRequest;
import com.torrotix.devilfish.services.jms.MessageService;
import com.torrotix.devilfish.services.jms.ServiceRequestSender;
import com.torrotix.devilfish.services.ping.PingServiceClient;

import java.io.IOException;

/**
 * An implementation of the PingService client interface that
 * communicates with a PingService using JMS.
 * <p>
 * A remote client for a PingService is used to send the
 * service a ping request and display a message in the log.
 */
class JmsPingServiceClient extends PingServiceClient {
	/*
	 * Instance members
	 */
	private final MessageService transport;
	private final ServiceEndpoint endpoint;
	private final ServiceRequestSender requestSender;
	
	/**
	 * Conmstructor used by ping service client factory
	 */
	JmsPingServiceClient(MessageService transport, ServiceEndpoint endpoint) {
		super();
		this.requestSender = new ServiceRequestSender();
		if (transport == null) {
			throw new NullPointerException("transport");
		}
		if (endpoint == null) {
			throw new NullPointerException("endpoint");
		}
		this.transport = transport;
		this.endpoint = endpoint;
	}
	
	/**
	 * Sends a synchronous request to ping the remote PingService instance.
	 */
	@Override
    public void ping() throws IOException, InternalServiceException {
    	PingRequest request = new PingRequest();
    	
    	this.sendAndReplyException(request);
    }

    /*
     * Helper methods
     */
    
    /**
     * Sends a synchronous ping service request
     */
    private ServiceReply sendAndReplyException(ServiceRequest request)
    throws IOException, InternalServiceException {
    	return this.requestSender.send(this.transport, this.endpoint, request);
    }
}
