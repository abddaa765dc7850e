/*
 * Creates JMS-backed variable service clients that share one message transport and differ only in
 * the endpoint they target.
 */
package com.torrotix.devilfish.services.var.jms;

import com.torrotix.devilfish.client.ServiceEndpoint;
import com.torrotix.devilfish.services.jms.MessageService;
import com.torrotix.devilfish.services.var.VarServiceClient;
import com.torrotix.devilfish.services.var.VarServiceClientFactory;

/**
 * Class JmsVarServiceClientFactory
 */
public class JmsVarServiceClientFactory extends VarServiceClientFactory {
    private final MessageService transport;

    /**
     * Constructor
     * 
     * @param transport
     */
    public JmsVarServiceClientFactory(MessageService transport) {
        this.transport = transport;
    }

    public VarServiceClient newVarServiceClient(ServiceEndpoint endpoint) {
        // A new client is built for every call; nothing is cached per endpoint.
        return new JmsVarServiceClient(transport, endpoint);
    }
}
