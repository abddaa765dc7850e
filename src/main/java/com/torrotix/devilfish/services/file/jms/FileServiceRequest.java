/*
 * The shared base of the file-service JMS requests. It names the file service as the target,
 * carries a timeout for the sender, and casts the generic service to FileService before passing it
 * to each subclass's execute.
 */
package com.torrotix.devilfish.services.file.jms;

import com.torrotix.devilfish.server.Service;
import com.torrotix.devilfish.server.jms.ServiceReply;
import com.torrotix.devilfish.server.jms.ServiceRequest;
import com.torrotix.devilfish.services.file.FileService;
import com.torrotix.devilfish.services.file.FileServiceConstants;

/**
 * Base of the requests to the file service over JMS: each runs one FileService method.
 */
abstract class FileServiceRequest implements ServiceRequest {
    private static final long serialVersionUID = 1L;

    /**
     * Stays 0 until it is set; MessageService.send treats 0 as waiting with no limit.
     */
    private long timeout;

    public String getServiceName() {
        return FileServiceConstants.SERVICE_NAME;
    }

    public long getTimeout() {
        return timeout;
    }

    public void setTimeout(long timeout) {
        this.timeout = timeout;
    }

    public ServiceReply execute(Service service) throws Exception {
        // The cast throws ClassCastException if the request is given a service that is not a
        // FileService.
        return execute((FileService) service);
    }

    protected abstract ServiceReply execute(FileService service) throws Exception;
}
