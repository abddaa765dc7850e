package com.torrotix.devilfish.server.jms;

import com.torrotix.commons.util.Exceptions;
import com.torrotix.commons.util.concurrent.ServiceThread;
import com.torrotix.devilfish.server.Service;
import com.torrotix.devilfish.server.ServiceRegistry;

import java.util.concurrent.CompletionService;
import java.util.concurrent.CountDownLatch;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.ObjectMessage;
import javax.jms.Session;

import org.apache.log4j.Logger;

/**
 * Listens for JMS requests and dispatches them onto the request handler queue.
 */
class ReceiveThread extends ServiceThread {
    
    /**
     * The log.
     */
    private static final Logger log = Logger.getLogger(ReceiveThread.class);
    
    /**
     * The service registry from which requests' services are obtained when dispatching.
     */
    private final ServiceRegistry registry;
    
    /**
     * the JMS session from which messages are received.
     */
    private final Session session;
    
    /**
     * The JMS source (i.e., queue or topic) from which messages are received.
     */
    private final Destination source;
    
    /**
     * The service endpoint ID; this is used to produce a message selector by which requests are filtered.
     */
    private final String endpointId;
    
    /**
     * A request queue to which request tasks (which merely encapsulate a request) are submitted for processing.
     * Completed request tasks are then taken from this queue by the send thread (and then dispatched
     * back to the client).
     */
    private final CompletionService<RequestTask> requestCompletionQueue;
    
    /**
     * The JMS message consumer; this is created by this thread when it is started, and is closed when the thread stops.
     */
    private MessageConsumer consumer;
    
    /**
     * Create the thread.
     * @param shutdownLatch a shutdown latch; must not be null
     * @param registry a service registry which provides services to request tasks; the service is looked up when a
     *  request is queued and is kept by its task; must not be null
     * @param session the JMS session from which messages are received; must not be null
     * @param source the JMS source from which messages are received; must not be null
     * @param endpointId the endpoint ID; this is used to produce a message selector by which requests
     *  are filtered; must not be null
     * @param requestCompletionQueue a request queue to which request tasks (which merely encapsulate a request) are
     *  submitted for processing; must not be null
     */
    ReceiveThread(CountDownLatch shutdownLatch, ServiceRegistry registry, Session session, Destination source,
            String endpointId, CompletionService<RequestTask> requestCompletionQueue) {
        super(JmsDevilfishServer.class.getSimpleName() + "-" + ReceiveThread.class.getSimpleName(), shutdownLatch);
        if (registry == null) {
            throw new NullPointerException("registry");
        }
        if (session == null) {
            throw new NullPointerException("session");
        }
        if (source == null) {
            throw new NullPointerException("source");
        }
        if (endpointId == null) {
            throw new NullPointerException("endpointId");
        }
        if (requestCompletionQueue == null) {
            throw new NullPointerException("completionService");
        }
        this.registry = registry;
        this.session = session;
        this.source = source;
        this.endpointId = endpointId;
        this.requestCompletionQueue = requestCompletionQueue;
    }
    
    /**
     * {@inheritDoc}
     */
    protected void doRun() throws Exception {
        // pre-generate the JMS message selector
        String selector = createJmsMessageSelector(endpointId);
        
        // create the consumer; this is closed when the thread ends
        consumer = session.createConsumer(source, selector);
        try {
            // until the thread is terminated...
            while (!isInterrupted()) {
                try {
                    // receive a message; blocks until a suitable message is received
                    Message message = consumer.receive();
                    if (message != null) {
                        // unpack the message details
                        Destination replyTo = message.getJMSReplyTo();
                        String correlationID = message.getJMSCorrelationID();
                        
                        // extract the payload as a devilfish request
                        ServiceRequest request = extractRequest(message);
                        
                        // queue up the request for dispatch; one that could not be extracted was logged
                        if (request != null) {
                            queueRequest(request, replyTo, correlationID);
                        }
                    }
                } catch (Exception e) {
                    if (Exceptions.isCauseInterruption(e)) {
                        Thread.currentThread().interrupt();
                    } else {
                        log.error("Non-fatal error in JMS receive: " + e, e);
                    }
                }
            }
        } finally {
            JmsUtils.close(consumer);
        }
    }
    
    /**
     * Creates a JMS message selector which matches the specified service endpoint.
     * @param id the endpoint ID
     * @return the JMS message selector
     */
    protected String createJmsMessageSelector(String id) {
        // single quotes inside a selector string literal are escaped by doubling them
        String escaped = (id == null) ? null : id.replace("'", "''");
        return "endpointId = '" + escaped + "'";
    }
    
    /**
     * Transforms a JMS message into a request; if the JMS message's payload cannot be transformed, it is logged
     * at WARN.
     * @param message the message to transform, which can be null
     * @return the request, or null if the message cannot be transformed (or if the specified message is itself null) 
     * @throws JMSException if the message payload cannot be read
     */
    protected ServiceRequest extractRequest(Message message) throws JMSException {
        ServiceRequest result = null;
        if (message instanceof ObjectMessage) {
            ObjectMessage objectMessage = (ObjectMessage) message;
            Object payload = objectMessage.getObject();
            if (payload instanceof ServiceRequest) {
                result = (ServiceRequest) payload;
            } else {
                log.warn("Expected ServiceRequest, but got " + payload);
            }
        } else {
            log.warn("Expected object message, but got " + message);                    
        }
        return result;
    }
    
    /**
     * Queues a request for dispatch to the underlying service.
     * @param request the request
     * @param replyTo the reply topic
     * @param correlationID the correlation ID
     * @throws JMSException declared for subclasses
     */
    protected void queueRequest(ServiceRequest request, Destination replyTo,
                                String correlationID) throws JMSException {
        if ((replyTo == null) && (correlationID != null)) {
            log.warn("Message has a correlationID, by no replyTo");
        }
        if ((replyTo != null) && (correlationID == null)) {
            log.warn("Message has a replyTo, but no correlationID");                
        }
        
        String name = request.getServiceName();
        Service service = registry.getService(name);
        if (service != null) {
            queueTask(request, service, replyTo, correlationID);
        }
    }
    
    /**
     * Wraps a request up into a task.
     * @param request the request
     * @param service the service
     * @param replyTo the reply topic
     * @param correlationID the correlation ID
     */
    protected void queueTask(ServiceRequest request, Service service, Destination replyTo,
            String correlationID) {
        RequestTask task = new RequestTask(service, request, replyTo, correlationID);
        requestCompletionQueue.submit(task);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected Logger getLogger() {
        return log;
    }
}
