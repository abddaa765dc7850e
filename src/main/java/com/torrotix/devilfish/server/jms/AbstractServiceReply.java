package com.torrotix.devilfish.server.jms;

import com.torrotix.devilfish.common.InternalServiceException;

import java.io.Serializable;

public abstract class AbstractServiceReply implements Serializable, ServiceReply {
	private static final long serialVersionUID = 1L;
    
    /**
     * The service reply status
     */
    private Status status;
    
    /**
     * Constructor
     * @param theStatus the service reply status.
     */
    public AbstractServiceReply(Status theStatus) {
        status = theStatus;
    }
    
    /**
     * {@inheritDoc}
     */
    public Status getStatus() {
        return status;
    }

    public void replayException() throws InternalServiceException {
        // do nothing by default!
    }
}
