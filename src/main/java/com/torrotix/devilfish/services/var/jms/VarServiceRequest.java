/*
 * Common base for every variable service request. It routes each request to the service named
 * VarService.SERVICE_NAME and holds a settable timeout. It narrows the generic execute(Service) to
 * a typed execute(VarService) that each concrete request implements. Subclasses must also supply
 * equals and hashCode.
 */
package com.torrotix.devilfish.services.var.jms;

import com.torrotix.devilfish.server.Service;
import com.torrotix.devilfish.server.jms.ServiceReply;
import com.torrotix.devilfish.server.jms.ServiceRequest;
import com.torrotix.devilfish.services.var.VarService;

/**
 * Class VarServiceRequest
 */
abstract class VarServiceRequest implements ServiceRequest {

    /**
     * Constructor
     */
    public VarServiceRequest() {
        // nothing to do
    }

    /* (non-Javadoc)
     * @see Object#equals(Object)
     */
    public abstract boolean equals(Object obj);

    /* (non-Javadoc)
     * @see Object#hashCode()
     */
    public abstract int hashCode();

    private static final long serialVersionUID = 1L;
    /**
     * Defaults to zero until setTimeout is called.
     */
    private long timeout;

    public String getServiceName() {
        // Every subclass targets the same service name, so the receiver can dispatch all of them
        // to one service.
        return VarService.SERVICE_NAME;
    }

    public long getTimeout() {
        return timeout;
    }

    public void setTimeout(long timeout) {
        this.timeout = timeout;
    }

    public ServiceReply execute(Service service) throws Exception {
        // The cast assumes the dispatcher passes a VarService; any other service type throws
        // ClassCastException before the subclass runs.
        return execute((VarService) service);
    }

    protected abstract ServiceReply execute(VarService service) throws Exception;
}
