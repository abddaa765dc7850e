package com.torrotix.devilfish.services.file.dvlf;

import com.torrotix.devilfish.client.ServiceEndpoint;
import com.torrotix.devilfish.services.file.DvlfFileServiceClient;
import com.torrotix.devilfish.services.file.FileServiceClientFactory;

/**
 * A factory class used to return the DvlfFileServiceClient
 */
public class DvlfFileServiceClientFactory
extends FileServiceClientFactory {
    @Override
    public DvlfFileServiceClient newFileServiceClient(ServiceEndpoint endpoint) {
        // Create the DvlfFileServiceClientProtocol to communicate with.
        DvlfFileServiceClientProtocol protocol =
            new DvlfFileServiceClientProtocol();
        protocol.setEndpoint(endpoint);
        // Create the fileService class
        DvlfFileServiceClient fileService = new DvlfFileServiceClient();
        fileService.setProtocol(protocol);
        // Return the class
        return fileService;
    }
}
