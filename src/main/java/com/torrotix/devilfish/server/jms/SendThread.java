package com.torrotix.devilfish.server.jms;

import com.torrotix.commons.util.Exceptions;
import com.torrotix.commons.util.concurrent.ServiceThread;
import com.torrotix.devilfish.server.Service;

import java.util.concurrent.CompletionService;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MessageProducer;
import javax.jms.ObjectMessage;
import javax.jms.Session;

import org.apache.log4j.Logger;

/**
 * Takes requests which have generated replies and sends them to the client over JMS.
 */
class SendThread extends ServiceThread {
    
    /**
     * The log.
     */
    private static final Logger log = Logger.getLogger(SendThread.class);
    
    /**
     * The JMS session used to send replies.
     */
    private final Session session;
    
    /**
     * The queue of request tasks that are ready to be delivered to the client (over JMS).
     */
    private final CompletionService<RequestTask> requestCompletionQueue;
    
    /**
     * An executor service used to run the completion stage of two-stage requests.
     */
    private final ExecutorService twoStageRequestExecutor;
    
    /**
     * The JMS message producer; this is created by this thread when it is started, and is closed when the thread stops.
     */
    private MessageProducer producer;
    
    /**
     * Create the thread.
     * @param shutdownLatch a shutdown latch;
     *  must not be null
     * @param session the JMS session to use;
     *  must not be null
     * @param requestCompletionQueue a queue of request tasks that are ready to be delivered to the client (over JMS);
     *  must not be null
     * @param twoStageRequestExecutor an executor service used to run the completion stage of two-stage requests;
     *  must not be null
     */
    SendThread(CountDownLatch shutdownLatch, Session session, CompletionService<RequestTask> requestCompletionQueue,
            ExecutorService twoStageRequestExecutor) {
        super(JmsDevilfishServer.class.getSimpleName() + "-" + SendThread.class.getSimpleName(), shutdownLatch);
        if (session == null) {
            throw new NullPointerException("session");
        }
        if (requestCompletionQueue == null) {
            throw new NullPointerException("requestCompletionQueue");
        }
        if (twoStageRequestExecutor == null) {
            throw new NullPointerException("twoStageRequestExecutor");
        }
        this.session = session;
        this.requestCompletionQueue = requestCompletionQueue;
        this.twoStageRequestExecutor = twoStageRequestExecutor;
    }

    /**
     * {@inheritDoc}
     */
    protected void doRun() throws Exception {
        // create the JMS producer
        producer = session.createProducer(null);
        
        try {
            while (!isInterrupted()) {
                try {
                    // block waiting for a request which has been processed
                    Future<RequestTask> future = requestCompletionQueue.take();
                    RequestTask nextTask = future.get();
                    
                    // deliver its reply
                    sendReply(nextTask);
                    
                    // if its a two stage, attempt to submit a completion task for execution
                    ServiceRequest request = nextTask.getRequest();
                    if (request instanceof TwoStageServiceRequest) {
                        submitCompletion(nextTask.getService(), (TwoStageServiceRequest) request);
                    }
                } catch (Exception e) {
                    if (Exceptions.isCauseInterruption(e)) {
                        Thread.currentThread().interrupt();
                    } else {
                        log.error("Non-fatal error in JMS send thread: " + e, e);
                    }
                }
            }
        } finally {
            JmsUtils.close(producer);
        }
    }
    
    /**
     * Sends the reply of the specified request task back to the client via the message producer.
     * @param task the request task
     * @throws JMSException if the reply cannot be sent
     */
    protected void sendReply(RequestTask task) throws JMSException {
        // only send if the specified destination, correlation ID, and reply are not null
        Destination destination = task.getReplyTo();
        String correlationID = task.getCorrelationID();
        ServiceReply reply = task.getReply();
        if ((destination != null) && (correlationID != null) && (reply != null)) {
            ObjectMessage message = session.createObjectMessage();
            message.setJMSCorrelationID(correlationID);
            message.setObject(reply);
            producer.send(destination, message);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected Logger getLogger() {
        return log;
    }

    private void submitCompletion(final Service service, final TwoStageServiceRequest request) {
        try {
            twoStageRequestExecutor.submit(new Runnable() {
                public void run() {
                    try {
                        request.complete(service);
                    } catch (Throwable t) {
                        log.error("Completion failed: " + t, t);
                    }
                }
            });
        } catch (Throwable t) {
            request.unableToComplete(service);
            Exceptions.throwIt(t);
        }
    }
}
