package com.torrotix.devilfish.services.ping.jms;

import com.torrotix.devilfish.client.ServiceEndpoint;
import com.torrotix.devilfish.services.jms.MessageService;
import com.torrotix.devilfish.services.ping.PingServiceClient;
import com.torrotix.devilfish.services.ping.PingServiceClientFactory;

/**
 * A factory for Ping Service client instances that access a ping running 
 * in some other server. This factory creates new PingServiceClient instances
 * that converse with the PingService instance using the JMS protocol passed
 * to this factory.
  */
public class JmsPingServiceClientFactory extends PingServiceClientFactory {
	/*
	 * Instance members
	 */
	private final MessageService messageService;
	
	/**
	 * Constructs a new instance that uses the given JMS message service to communicate
	 * with ping services instances running in remote server containers.
	 * 
	 * @param messageService The JMS message service that handles communications for clients
	 * 
	 * @exception NullPointerException if the message service argument is null
	 */
	public JmsPingServiceClientFactory(MessageService messageService) {
	    super();
	    
	    if (messageService == null) {
	        throw new NullPointerException("messageService");
	    }
	    
        this.messageService = messageService;
	}
	
	/**
	 * @see com.torrotix.devilfish.services.ping.PingServiceClientFactory#newPingServiceClient(com.torrotix.devilfish.client.ServiceEndpoint)
	 */
	@Override
    public PingServiceClient newPingServiceClient(ServiceEndpoint endpoint) {
	    if (endpoint == null) {
	        throw new NullPointerException("endpoint");
	    }

	    return new JmsPingServiceClient(this.messageService, endpoint);
    }
}
