package com.torrotix.devilfish.services.command.jms;

import com.torrotix.devilfish.server.Service;
import com.torrotix.devilfish.server.jms.ServiceReply;
import com.torrotix.devilfish.server.jms.ServiceRequest;
import com.torrotix.devilfish.services.command.CommandService;
import com.torrotix.devilfish.services.command.CommandServiceConstants;

/**
 * Base of the requests that run on the CommandService, registered as "Command".
 */
abstract class CommandServiceRequest implements ServiceRequest {
    private static final long serialVersionUID = 1L;

    private long timeout;

    public CommandServiceRequest() {
    }

    public String getServiceName() {
        return CommandServiceConstants.SERVICE_NAME;
    }

    public long getTimeout() {
        return timeout;
    }

    public void setTimeout(long timeout) {
        this.timeout = timeout;
    }

    public ServiceReply execute(Service service) throws Exception {
        // Throws ClassCastException unless the given service is a CommandService.
        return execute((CommandService) service);
    }

    protected abstract ServiceReply execute(CommandService service) throws Exception;
}
