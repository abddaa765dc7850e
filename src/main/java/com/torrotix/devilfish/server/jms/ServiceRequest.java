package com.torrotix.devilfish.server.jms;

import com.torrotix.devilfish.server.Service;

import java.io.Serializable;

/**
 * An abstraction encompassing a request against a service. This object is a data transfer object (DTO).
 */
public interface ServiceRequest extends Serializable {
    
    /**
     * Return the timeout period (in milliseconds) of the request.
     * @return the timeout
     */
    public long getTimeout();
    
    /**
     * Set the timeout period (in milliseconds) of the request.
     * @param timeout the timeout
     */
    public void setTimeout(long timeout);

    /**
     * Gets the name of the service to which the request is being made.
     * @return the service name
     */
    String getServiceName();

    /**
     * Executes the request against the specified service, returning the reply from the method invocation.
     * @param service the service
     * @return the service reply
     */
    ServiceReply execute(Service service) throws Exception;
}
