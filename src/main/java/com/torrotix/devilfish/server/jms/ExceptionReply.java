package com.torrotix.devilfish.server.jms;

import com.torrotix.devilfish.common.InternalServiceException;

public class ExceptionReply extends AbstractServiceReply {
	private static final long serialVersionUID = 1L;
    
    /**
     * The exception thrown by the service request
     */
    private InternalServiceException exception;
    
    /**
     * Constructor
     */
    public ExceptionReply(InternalServiceException theException) {
        super(Status.INTERNAL_ERROR);
        exception = theException;
    }
    
    /**
     * Gets the exception thrown by the service request
     * @return the exception thrown by the service request
     */
    public InternalServiceException getException() {
        return exception;
    }

    @Override
    public void replayException() throws InternalServiceException {
        throw getException();
    }
}
