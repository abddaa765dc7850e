package com.torrotix.testsupport;

import javax.jms.Connection;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;

/**
 * Starts an ActiveMQ broker in the test's own process, reached over vm://, with no persistence.
 */
public final class EmbeddedBroker {

    public static BrokerService start(String name) throws Exception {
        BrokerService broker = new BrokerService();
        broker.setBrokerName(name);
        broker.setPersistent(false);
        broker.setUseJmx(false);
        broker.setUseShutdownHook(false);
        broker.start();
        broker.waitUntilStarted();
        return broker;
    }

    /**
     * A started connection to the named broker.
     */
    public static Connection connect(String name) throws Exception {
        ActiveMQConnectionFactory factory = new ActiveMQConnectionFactory("vm://" + name + "?create=false");
        factory.setTrustAllPackages(true);
        Connection connection = factory.createConnection();
        connection.start();
        return connection;
    }

    private EmbeddedBroker() {
    }
}
