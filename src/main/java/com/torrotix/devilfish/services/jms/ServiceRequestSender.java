package com.torrotix.devilfish.services.jms;

import com.torrotix.devilfish.client.ServiceEndpoint;
import com.torrotix.devilfish.common.InternalServiceException;
import com.torrotix.devilfish.server.jms.ServiceReply;
import com.torrotix.devilfish.server.jms.ServiceRequest;
import com.torrotix.devilfish.services.ClientRetryConstants;

import java.io.IOException;

import org.apache.log4j.Logger;

/**
 * Sends a request and replays the exception that its reply carries. A request whose reply carries
 * an exception is sent again, up to {@link ClientRetryConstants#COMMAND_ATTEMPT_LIMIT} attempts in
 * all; then the last exception is thrown.
 */
public class ServiceRequestSender {
    private static final Logger log = Logger.getLogger(ServiceRequestSender.class);

    /**
     * Sends the request to the endpoint and waits for its reply.
     * @param transport the transport
     * @param endpoint the endpoint
     * @param request the request
     * @return the reply, which carries no exception
     * @throws IOException if the request cannot be sent or no reply comes
     * @throws InternalServiceException the exception of the last reply, when every attempt failed
     */
    public ServiceReply send(MessageService transport, ServiceEndpoint endpoint, ServiceRequest request)
    throws IOException, InternalServiceException {
        int attempts = Math.max(1, ClientRetryConstants.COMMAND_ATTEMPT_LIMIT);
        for (int attempt = 1; ; attempt++) {
            ServiceReply reply = transport.send(request, endpoint);
            try {
                reply.replayException();
                return reply;
            } catch (InternalServiceException e) {
                if (attempt >= attempts) {
                    throw e;
                }
                log.warn("Attempt " + attempt + " of " + attempts + " failed: "
                        + request.getClass().getSimpleName() + ": " + e.getMessage());
            }
        }
    }
}
