package com.torrotix.devilfish.services.var;

import com.torrotix.devilfish.client.ServiceEndpoint;
import com.torrotix.devilfish.server.Service;

/**
 * Makes var service clients; the subclass decides the protocol they speak.
 */
public abstract class VarServiceClientFactory implements Service {
    public static final String SERVICE_NAME = "VarServiceClientFactory";

    public String getServiceName() {
        return SERVICE_NAME;
    }

    /**
     * Creates a client of the var service at the given endpoint.
     */
    public abstract VarServiceClient newVarServiceClient(ServiceEndpoint endpoint);
}
