package com.torrotix.devilfish.services.var.dvlf;

import com.torrotix.devilfish.client.ServiceEndpoint;
import com.torrotix.devilfish.services.var.VarServiceClient;
import com.torrotix.devilfish.services.var.VarServiceClientFactory;

/**
 * Creates var service clients that use the Dvlf protocol.
 */
public class DvlfVarServiceClientFactory extends VarServiceClientFactory {
    /**
     * The default constructor.
     */
    public DvlfVarServiceClientFactory() {
        super();
    }

    /**
     * Returns a new client implementing the service protocol.
     * @return a client implementing the service protocol.
     */
    public VarServiceClient newVarServiceClient(ServiceEndpoint endpoint) {
        DvlfVarServiceClientProtocol protocol = new DvlfVarServiceClientProtocol();
        protocol.setEndpoint(endpoint);
        VarServiceClient client = new VarServiceClient();
        client.setProtocol(protocol);
        return client;
    }
}
