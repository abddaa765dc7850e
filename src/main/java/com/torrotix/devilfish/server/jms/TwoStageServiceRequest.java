package com.torrotix.devilfish.server.jms;

import com.torrotix.devilfish.server.Service;

/**
 * A request which performs further actions after its reply has been sent back to the client. The methods in this
 * interface are invoked in the following situations:
 * <ul>
 *  <li>After the request has been executed ({@link ServiceRequest#execute(Service)}) and its reply has been sent,
 *  {@link #complete(Service)} is submitted for execution on a separate executor.</li>
 *  <li>If the completion cannot be submitted for execution, {@link #unableToComplete(Service)} is invoked.</li>
 * </ul>
 */
public interface TwoStageServiceRequest extends ServiceRequest {

    /**
     * Processes the remainder of the request after the reply has been sent back to the client; the client is not
     * blocked while this runs and receives no further notification.
     * @param theService Service on which the request is made.
     */
    void complete(Service theService);

    /**
     * Invoked when the completion stage of the request could not be submitted for execution.
     * @param theService Service on which the request is made.
     */
    void unableToComplete(Service theService);
}
