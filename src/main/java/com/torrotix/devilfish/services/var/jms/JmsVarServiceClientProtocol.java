package com.torrotix.devilfish.services.var.jms;

import com.torrotix.devilfish.client.ServiceEndpoint;
import com.torrotix.devilfish.common.InternalServiceException;
import com.torrotix.devilfish.server.jms.ServiceReply;
import com.torrotix.devilfish.server.jms.ServiceRequest;
import com.torrotix.devilfish.services.jms.MessageService;
import com.torrotix.devilfish.services.var.VarServiceClientProtocol;
import com.torrotix.devilfish.services.var.Variable;

import java.io.IOException;

public class JmsVarServiceClientProtocol implements VarServiceClientProtocol {
    
    /** The transport via which to send messages */
    private MessageService transport;
    /** The endpoint to which the messages will be sent */
    private ServiceEndpoint endpoint;
    
    public JmsVarServiceClientProtocol() {
        super();
    }
    
    public void setTransport(MessageService transport) {
        this.transport = transport;
    }
    
    public void setEndpoint(ServiceEndpoint endpoint) {
        this.endpoint = endpoint;
    }
    
    public String getVarValue(String name) throws IOException, InternalServiceException {
        GetRequest request = new GetRequest(name);
        ServiceReply reply = send(request);
        reply.replayException();
        return ((GetReply)reply).getValue();
    }
    
    public Variable[] list() throws IOException, InternalServiceException {
        ListRequest request = new ListRequest();
        ServiceReply reply = send(request);
        reply.replayException();
        return ((ListReply)reply).getVariables();
    }

    public void persist() throws IOException, InternalServiceException {
        PersistRequest request = new PersistRequest();
        ServiceReply reply = send(request);
        reply.replayException();
    }

    public void removeVar(String name) throws IOException, InternalServiceException {
        RemoveRequest request = new RemoveRequest(name);
        ServiceReply reply = send(request);
        reply.replayException();
    }

    public void resetToDefaults() throws IOException, InternalServiceException {
        ResetRequest request = new ResetRequest();
        ServiceReply reply = send(request);
        reply.replayException();
    }

    public String resolve(String text) throws IOException, InternalServiceException {
        ResolveRequest request = new ResolveRequest(text);
        ServiceReply reply = send(request);
        reply.replayException();
        return ((ResolveReply)reply).getValue();
    }

    public void restore() throws IOException, InternalServiceException {
        RestoreRequest request = new RestoreRequest();
        ServiceReply reply = send(request);
        reply.replayException();
    }
    
    public void setVarValue(String name, String value) throws IOException, InternalServiceException {
        SetRequest request = new SetRequest(name, value);
        ServiceReply reply = send(request);
        reply.replayException();
        // nothing to do for success and failure of this transaction
    }
    
    /**
     * Sends the {@link ServiceRequest} to the configured {@link ServiceEndpoint}
     * @param request The {@link ServiceRequest} to send
     * @return The {@link ServiceReply}
     * @throws IOException Thrown if there is a problem sending the request
     */
    ServiceReply send(ServiceRequest request) throws IOException {
        return getTransport().send(request, getEndpoint());
    }
    
    /**
     * Returns the {@link ServiceEndpoint} to which messages will be sent
     * @return The endpoint to which messages will be sent
     */
    protected ServiceEndpoint getEndpoint() {
        return endpoint;
    }
    
    /**
     * Returns the {@link MessageService} transport over which messages will be sent
     * @return The {@link MessageService} transport over which messages will be sent
     */
    protected MessageService getTransport() {
        return transport;
    }
}
