package com.torrotix.devilfish.server.jms;

import com.torrotix.devilfish.common.InternalServiceException;
import com.torrotix.devilfish.server.Service;

import java.util.concurrent.Callable;

import javax.jms.Destination;

import org.apache.log4j.Logger;

/**
 * This class is the JMS Service task which executes a ServiceRequest against a Service
 * to produce a ServiceReply.
 */
public class DevilfishTask implements Callable<DevilfishTask> {
    private static final Logger log = Logger.getLogger(DevilfishTask.class);
    
    private Service service;
    private ServiceRequest request;
    private Destination replyTo;
    private String correlationID;
    
    private ServiceReply reply;

    public DevilfishTask() {
        super();
    }

    /**
     * Defines the service request
     * @param aRequest the service request
     */
    public void setRequest(ServiceRequest aRequest) {
        request = aRequest;
    }
    
    /**
     * Defines the service
     * @param aService the service
     */
    public void setService(Service aService) {
        service = aService;
    }
    
    /**
     * Defines the reply destination
     * @param aDestination the destination
     */
    public void setReplyTo(Destination aDestination) {
        replyTo = aDestination;
    }
    
    /**
     * Defines the correlationID
     * @param aCorrelationID the correlationID
     */
    public void setCorrelationID(String aCorrelationID) {
        correlationID = aCorrelationID;
    }
    
    /**
     * Executes the request against the service and stores the reply, or an
     * exception reply if execution fails.
     * 
     * @return this task
     */
    public DevilfishTask call() {
        long start = 0;
        boolean exceptionThrown = false;
        
        if (log.isDebugEnabled()) {
            log.debug("Beginning operation: " + getOperationName());
            start = System.currentTimeMillis();
        }
        
        try {
            setReply(getRequest().execute(getService()));
        }
        catch (Throwable t) {
            exceptionThrown = true;
            
            setReply(newExceptionReply(t));
            
            if (log.isDebugEnabled()) {
                log.debug("Operation exception: " + getOperationName(), t);
            }
        }
        finally {
            if (log.isDebugEnabled()) {
                long duration = System.currentTimeMillis() - start;
                String durationStr = "unknown";
                if (start != 0) {
                    durationStr = duration + "ms";
                }

                if (exceptionThrown) {
                    log.debug("Operation failed: " + getOperationName()
                            + "; duration: " + durationStr);
                }
                else {
                    log.debug("Operation succeeded: " + getOperationName()
                            + "; duration: " + durationStr);
                }
            }
        }
        return this;
    }

    /**
     * Returns the operation name for reporting purposes.
     * 
     * @return the name of the operation
     */
    protected String getOperationName() {
        String requestType = "Unknown request";
        
        ServiceRequest request = getRequest();
        if (request != null) {
            requestType = request.getClass().getSimpleName();
        }
        
        return requestType + " (" + getCorrelationID() + ")";
    }
    
    /**
     * Returns the root cause of a Throwable by examining the <code>cause</code>
     * property of exceptions until an exception with a <code>null</code>
     * <code>cause</code> property is found.
     * 
     * @param aThrowable
     *            the top level Throwable
     * @return the root cause
     */
    protected Throwable getRootCause(Throwable aThrowable) {
        Throwable root = aThrowable;
        while (root.getCause() != null) {
            root = root.getCause();
        }
        return root;
    }
    
    /**
     * Creates a new exception message for a service exception.
     * 
     * @param aThrowable
     *            the root cause
     * @return the message
     */
    protected String newServiceExceptionMessage(Throwable aThrowable) {
        return aThrowable.getClass().getName() + ": " + aThrowable.getMessage();
    }
    
    /**
     * Creates a new service exception from a root cause.
     * 
     * @param aThrowable
     *            the root cause
     * @return the exception
     */
    protected InternalServiceException newServiceException(Throwable aThrowable) {
        Throwable root = getRootCause(aThrowable);
        String message = newServiceExceptionMessage(root);
        InternalServiceException ise = new InternalServiceException(message);
        ise.setStackTrace(root.getStackTrace());
        return ise;
    }
    
    /**
     * Creates a new exception reply from a root cause.
     * 
     * @param aThrowable
     *            the root cause
     * @return the exception reply
     */
    protected ExceptionReply newExceptionReply(Throwable aThrowable) {
        return new ExceptionReply(newServiceException(aThrowable));
    }
    
    protected void setReply(ServiceReply aReply) {
        reply = aReply;
    }
    
    public ServiceRequest getRequest() {
        return request;
    }
    
    public Service getService() {
        return service;
    }
    
    public ServiceReply getReply() {
        return reply;
    }
    
    public String getCorrelationID() {
        return correlationID;
    }
    
    public Destination getReplyTo() {
        return replyTo;
    }
}
