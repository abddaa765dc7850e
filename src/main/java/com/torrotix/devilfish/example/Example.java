/*
 * Starts an agent side and calls it as a server would, all in one process. One registry with the
 * Var, File, Ping and Socket services is shared by a socket server on the loopback address and by
 * a JMS server on an embedded broker, so both protocols reach the same service instances. The
 * client part sets and reads a variable over the socket protocol and pings over JMS. The finally
 * block stops the JMS server and waits for it before closing the connection, the broker and the
 * socket server.
 */
package com.torrotix.devilfish.example;

import com.torrotix.commons.net.ThreadedServer;
import com.torrotix.devilfish.client.DvlfServiceEndpoint;
import com.torrotix.devilfish.client.ServiceEndpoint;
import com.torrotix.devilfish.server.ServiceRegistry;
import com.torrotix.devilfish.server.dvlf.DelegatingConnectionHandler;
import com.torrotix.devilfish.server.jms.JmsDevilfishServer;
import com.torrotix.devilfish.server.jms.JmsUtils;
import com.torrotix.devilfish.services.file.FileService;
import com.torrotix.devilfish.services.jms.MessageService;
import com.torrotix.devilfish.services.ping.PingService;
import com.torrotix.devilfish.services.ping.jms.JmsPingServiceClientFactory;
import com.torrotix.devilfish.services.socket.SocketService;
import com.torrotix.devilfish.services.var.VarService;
import com.torrotix.devilfish.services.var.VarServiceClient;
import com.torrotix.devilfish.services.var.dvlf.DvlfVarServiceClientFactory;

import java.net.InetAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.jms.Connection;
import javax.jms.Queue;
import javax.jms.Session;
import javax.net.ServerSocketFactory;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;

/**
 * The library in one run: an agent side (a registry with the Var, File and Ping services, the
 * socket server on a free loopback port, an embedded broker with a JMS server), called as a server
 * would: a variable set and read over the socket protocol, a ping over JMS.
 */
public class Example {

    public static void main(String[] args) throws Exception {
        // the agent's services
        ServiceRegistry registry = ServiceRegistry.getInstance();
        registry.addService(new VarService(null, null, false));
        registry.addService(new FileService());
        registry.addService(new PingService());
        registry.addService(new SocketService());

        // the socket server
        ThreadedServer socketServer =
            new ThreadedServer(ServerSocketFactory.getDefault(), 0, InetAddress.getLoopbackAddress());
        // Created before start() and not kept here; it finds each service's handler as <service
        // package>.dvlf.<service class>Handler.
        new DelegatingConnectionHandler(socketServer, registry);
        // Port 0 lets the system pick a free port, and getLocalPort() later gives the client the
        // one actually bound.
        socketServer.start();

        // the broker and the agent's JMS server
        BrokerService broker = new BrokerService();
        broker.setBrokerName("example");
        broker.setPersistent(false);
        broker.setUseJmx(false);
        broker.start();
        ActiveMQConnectionFactory factory = new ActiveMQConnectionFactory("vm://example?create=false");
        factory.setTrustAllPackages(true);
        Connection connection = factory.createConnection();
        connection.start();
        // A single queue carries the requests: the JMS server listens on it, and the
        // MessageService client below sends to it.
        Queue requests = connection.createSession(false, Session.AUTO_ACKNOWLEDGE).createQueue("agent.requests");
        // Handed to the JMS server as its shutdown latch; the finally block waits on it before
        // closing the connection that the server still uses.
        CountDownLatch jmsServerStopped = new CountDownLatch(1);
        ExecutorService executor = Executors.newCachedThreadPool();
        JmsDevilfishServer jmsServer =
            new JmsDevilfishServer(jmsServerStopped, connection, executor, registry, requests, "agent-1");
        jmsServer.start();

        try {
            // a variable over the socket protocol
            DvlfServiceEndpoint socketEndpoint =
                new DvlfServiceEndpoint("dvlf", "127.0.0.1", socketServer.getLocalPort());
            VarServiceClient vars = new DvlfVarServiceClientFactory().newVarServiceClient(socketEndpoint);
            vars.setVarValue("greeting", "hello");
            System.out.println("Var greeting over the socket protocol: " + vars.getVarValue("greeting"));
            System.out.println("Resolved over the socket protocol: " + vars.resolve("${greeting}, agent"));

            // a ping over JMS
            ServiceEndpoint jmsEndpoint = new ServiceEndpoint();
            // Matches the endpoint ID the JMS server was given, since requests are selected by
            // their endpointId property.
            jmsEndpoint.setEndpointId("agent-1");
            new JmsPingServiceClientFactory(new MessageService(connection, requests))
                .newPingServiceClient(jmsEndpoint).ping();
            System.out.println("Ping over JMS: answered");
        }
        finally {
            jmsServer.stop();
            // Waits at most 10 seconds; on timeout await returns false, and the shutdown goes on
            // anyway.
            jmsServerStopped.await(10, TimeUnit.SECONDS);
            JmsUtils.close(connection);
            JmsUtils.stop(broker);
            socketServer.stop();
        }
    }
}
