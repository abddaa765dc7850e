/*
 * Client-side implementation of the variable operations that sends each call as a request object
 * over the message transport to one service endpoint. Each public method builds the matching
 * request (GetRequest, SetRequest, ListRequest and so on) and passes it to the shared
 * sendAndReplyException helper. Methods that return data cast the reply to the reply type the
 * matching request's execute produces. The transport and endpoint are fixed at construction, so
 * one instance always talks to the same endpoint.
 */
package com.torrotix.devilfish.services.var.jms;

import com.torrotix.devilfish.client.ServiceEndpoint;
import com.torrotix.devilfish.common.InternalServiceException;
import com.torrotix.devilfish.server.jms.ServiceReply;
import com.torrotix.devilfish.server.jms.ServiceRequest;
import com.torrotix.devilfish.services.jms.MessageService;
import com.torrotix.devilfish.services.jms.ServiceRequestSender;
import com.torrotix.devilfish.services.var.VarServiceClient;
import com.torrotix.devilfish.services.var.Variable;

import java.io.IOException;

/**
 * Class JmsVarServiceClient
 */
class JmsVarServiceClient extends VarServiceClient {
    private final ServiceRequestSender requestSender;

    private final ServiceEndpoint endpoint;

    private final MessageService transport;

    /**
     * Constructor
     *
     * @param transport
     * @param endpoint
     */
    JmsVarServiceClient(MessageService transport, ServiceEndpoint endpoint) {
        // Each client gets its own sender; the transport and endpoint are shared inputs passed on
        // every send.
        requestSender = new ServiceRequestSender();
        this.transport = transport;
        this.endpoint = endpoint;
    }

    /* (non-Javadoc)
     * @see VarService#getVarValue(String)
     */
    public String getVarValue(String name) throws IOException, InternalServiceException {
        GetRequest request = new GetRequest(name);
        ServiceReply reply = sendAndReplyException(request);
        // The cast relies on GetRequest.execute returning a GetReply; any other reply type would
        // fail here with ClassCastException.
        return ((GetReply) reply).getValue();
    }

    /* (non-Javadoc)
     * @see VarService#resolve(String)
     */
    public String resolve(String text) throws IOException, InternalServiceException {
        ResolveRequest request = new ResolveRequest(text);
        ServiceReply reply = sendAndReplyException(request);
        return ((ResolveReply) reply).getValue();
    }

    /* (non-Javadoc)
     * @see VarService#setVarValue(String, String)
     */
    public void setVarValue(String name, String value) throws IOException, InternalServiceException {
        SetRequest request = new SetRequest(name, value);
        // The reply is ignored; failures surface only as the exceptions thrown by the send.
        sendAndReplyException(request);
    }

    /* (non-Javadoc)
     * @see VarService#removeVar(String)
     */
    public void removeVar(String name) throws IOException, InternalServiceException {
        RemoveRequest request = new RemoveRequest(name);
        sendAndReplyException(request);
    }

    /* (non-Javadoc)
     * @see VarService#resetToDefaults()
     */
    public void resetToDefaults() throws IOException, InternalServiceException {
        ResetRequest request = new ResetRequest();
        sendAndReplyException(request);
    }

    /* (non-Javadoc)
     * @see VarService#persist()
     */
    public void persist() throws IOException, InternalServiceException {
        PersistRequest request = new PersistRequest();
        sendAndReplyException(request);
    }

    /* (non-Javadoc)
     * @see VarService#restore()
     */
    public void restore() throws IOException, InternalServiceException {
        RestoreRequest request = new RestoreRequest();
        sendAndReplyException(request);
    }

    /* (non-Javadoc)
     * @see VarService#list()
     */
    public Variable[] list() throws IOException, InternalServiceException {
        ListRequest request = new ListRequest();
        ServiceReply reply = sendAndReplyException(request);
        // ListRequest.execute builds a ListReply, which is why this cast holds.
        return ((ListReply) reply).getVariables();
    }

    private ServiceReply sendAndReplyException(ServiceRequest request) throws IOException,
            InternalServiceException {
        // Single funnel for every operation, so changes to how requests are sent apply to all
        // methods at once.
        return requestSender.send(transport, endpoint, request);
    }
}
