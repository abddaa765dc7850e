package com.torrotix.testsupport;

import com.torrotix.devilfish.client.ServiceEndpoint;
import com.torrotix.devilfish.server.ServiceRegistry;
import com.torrotix.devilfish.server.jms.JmsDevilfishServer;
import com.torrotix.devilfish.server.jms.JmsUtils;
import com.torrotix.devilfish.services.jms.MessageService;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.jms.Connection;
import javax.jms.Queue;
import javax.jms.Session;

import org.apache.activemq.broker.BrokerService;

/**
 * An agent's JMS side for tests: an embedded broker, a started JmsDevilfishServer that serves the
 * registry as endpoint "agent-1" on the request queue, and a MessageService that reaches it.
 */
public final class JmsAgent implements AutoCloseable {
    public static final String ENDPOINT_ID = "agent-1";

    public final BrokerService broker;
    public final Connection connection;
    public final Queue requests;
    public final MessageService messages;
    public final JmsDevilfishServer server;
    private final CountDownLatch shutdown;

    public JmsAgent(String name, ServiceRegistry registry) throws Exception {
        this(name, registry, new CountDownLatch(1), Executors.newCachedThreadPool());
    }

    public JmsAgent(String name, ServiceRegistry registry, CountDownLatch shutdown, ExecutorService executor)
    throws Exception {
        this.shutdown = shutdown;
        broker = EmbeddedBroker.start(name);
        connection = EmbeddedBroker.connect(name);
        requests = connection.createSession(false, Session.AUTO_ACKNOWLEDGE).createQueue("devilfish.requests");
        server = new JmsDevilfishServer(shutdown, connection, executor, registry, requests, ENDPOINT_ID);
        server.start();
        messages = new MessageService(connection, requests);
    }

    public static ServiceEndpoint endpoint(String id) {
        ServiceEndpoint endpoint = new ServiceEndpoint();
        endpoint.setEndpointId(id);
        return endpoint;
    }

    /**
     * Stops the server, waits for its latch, then closes the connection and stops the broker.
     */
    public void close() throws InterruptedException {
        server.stop();
        shutdown.await(5, TimeUnit.SECONDS);
        JmsUtils.close(connection);
        JmsUtils.stop(broker);
    }
}
