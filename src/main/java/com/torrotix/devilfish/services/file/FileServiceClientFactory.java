/*
 * Registers under its own service name and leaves to subclasses how a FileServiceClient is built
 * for a given ServiceEndpoint.
 */
package com.torrotix.devilfish.services.file;

import com.torrotix.devilfish.client.ServiceEndpoint;
import com.torrotix.devilfish.server.Service;

public abstract class FileServiceClientFactory implements Service {
    public static final String SERVICE_NAME = "FileServiceClientFactory";
    
    /**
     * @see com.torrotix.devilfish.server.Service#getServiceName()
     */
    public String getServiceName() {
        return SERVICE_NAME;
    }
    
    public abstract FileServiceClient newFileServiceClient(ServiceEndpoint endpoint);
}
