package com.torrotix.devilfish.server.jms;

import com.torrotix.concurrent.ActionCountDownLatch;
import com.torrotix.commons.util.concurrent.Service;
import com.torrotix.devilfish.server.ServiceRegistry;

import java.util.concurrent.CompletionService;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import javax.jms.Connection;
import javax.jms.Destination;
import javax.jms.Session;

import org.apache.log4j.Logger;

/**
 * A devilfish service delivered via JMS. This implementation consumes requests from a queue which dispatches
 * them onto a thread pool (provided by an ExecutorService instance). A separate thread delivers those requests'
 * replies back over JMS.
 */
public class JmsDevilfishServer extends Service {

    /**
     * The log.
     */
    private static final Logger log = Logger.getLogger(JmsDevilfishServer.class);

    /**
     * The JMS connection to use. This is injected.
     */
    private final Connection connection;

    /**
     * The (thread) executor to use when processing requests. This is injected and is shut down when this service
     * stops.
     */
    private final ExecutorService executor;

    /**
     * The service registry from which services are looked up on demand; this is injected.
     */
    private final ServiceRegistry registry;

    /**
     * The source of JMS messages.
     */
    private final Destination source;

    /**
     * The endpoint ID.
     */
    private final String endpointId;

    /**
     * The send thread; managed internally.
     */
    private volatile SendThread sendThread;

    /**
     * The receive thread; managed internally.
     */
    private volatile ReceiveThread receiveThread;

    /**
     * The JMS session for sending.
     */
    private volatile Session sendSession;

    /**
     * The JMS session for receiving.
     */
    private volatile Session receiveSession;

    /**
     * Create the server.
     * @param shutdownLatch a shutdown latch; must not be null
     * @param connection the JMS connection;
     *  must not be null
     * @param executor an executor service for processing requests;
     *  must not be null
     * @param registry the service registry;
     *  must not be null
     * @param source the JMS destination;
     *  must not be null
     * @param endpointId the endpoint ID (used to select the messages for this server);
     *  must not be null
     */
    public JmsDevilfishServer(CountDownLatch shutdownLatch, Connection connection,
            ExecutorService executor, ServiceRegistry registry, Destination source,
            String endpointId) {
        super(shutdownLatch);
        if (connection == null) {
            throw new NullPointerException("connection");
        }
        if (executor == null) {
            throw new NullPointerException("executor");
        }
        if (registry == null) {
            throw new NullPointerException("registry");
        }
        if (source == null) {
            throw new NullPointerException("source");
        }
        if (endpointId == null) {
            throw new NullPointerException("endpointId");
        }
        this.connection = connection;
        this.executor = executor;
        this.registry = registry;
        this.source = source;
        this.endpointId = endpointId;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void acquireResources() throws Exception {
        CountDownLatch internalShutdownLatch = new ActionCountDownLatch(2, new Runnable() {
            public void run() {
                completeStop();
            }
        });

        // acquire the sessions
        sendSession = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
        receiveSession = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);

        // the completion queue
        CompletionService<RequestTask> requestCompletionQueue =
            new ExecutorCompletionService<RequestTask>(executor);

        // receive
        receiveThread = new ReceiveThread(internalShutdownLatch, registry, receiveSession, source,
                endpointId, requestCompletionQueue);
        if (!registry.equals(ServiceRegistry.getInstance())) {
            ServiceRegistry.bindInstance(registry, receiveThread);
        }
        receiveThread.start();

        // send
        sendThread = new SendThread(internalShutdownLatch, sendSession, requestCompletionQueue, executor);
        if (!registry.equals(ServiceRegistry.getInstance())) {
            ServiceRegistry.bindInstance(registry, sendThread);
        }
        sendThread.start();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void releaseResources() {
        try {
            // wait for the threads to stop
            join(receiveThread);
            join(sendThread);

            // wait for the executor to stop
            executor.awaitTermination(Long.MAX_VALUE, TimeUnit.NANOSECONDS);
        } catch (InterruptedException ie) {
            Thread.currentThread().interrupt();
        } finally {
            JmsUtils.close(sendSession);
            JmsUtils.close(receiveSession);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void beginStop() {
        interrupt(receiveThread);
        interrupt(sendThread);
        executor.shutdownNow();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected Logger getLogger() {
        return log;
    }
}
