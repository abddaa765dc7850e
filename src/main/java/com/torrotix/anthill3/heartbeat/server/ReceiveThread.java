/*
 * Runs a service thread that takes JMS messages from one destination and hands each heartbeat it
 * finds to the ServerHeartbeatService. The heartbeat service, the session and the destination are
 * set before start, and validateAtStart checks them. call() then creates a consumer on the session
 * and blocks on receive in a loop until the thread is interrupted, passing each message to
 * handleMessage. handleMessage uses extractHeartbeat to unwrap and check the payload, then asks
 * the service to reply to the heartbeat's endpoint and to queue the heartbeat. The thread owns the
 * session: call() closes the consumer and then the session when the loop ends or throws.
 */
package com.torrotix.anthill3.heartbeat.server;

import com.torrotix.anthill3.heartbeat.Heartbeat;
import com.torrotix.concurrent.ServiceThread;
import com.torrotix.devilfish.client.ServiceEndpoint;

import java.util.Arrays;
import java.util.List;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.ObjectMessage;
import javax.jms.Session;

import org.apache.activemq.command.ActiveMQObjectMessage;
import org.apache.log4j.Logger;

class ReceiveThread
extends ServiceThread {
    //****************************************************************************************
    // Class members
    //****************************************************************************************
    private static final List<String> HEARTBEAT_PACKAGES = Arrays.asList(
            Heartbeat.class.getPackage().getName(), ServiceEndpoint.class.getPackage().getName());

    //****************************************************************************************
    // Instance members
    //****************************************************************************************
    private ServerHeartbeatService heartbeatService;

    /**
     * call() closes this session when its loop ends, so any other user of the same session loses
     * it at that point.
     */
    private Session session;

    private Destination source;

    //****************************************************************************************
    // Public methods
    //****************************************************************************************
    public ReceiveThread() {
        // Passes "ServerHeartbeatService-ReceiveThread", built from the two simple class names, to
        // ServiceThread.
        super(ServerHeartbeatService.class.getSimpleName() + "-" + ReceiveThread.class.getSimpleName());
    }

    public void setHeartbeatService(ServerHeartbeatService service) {
        // Each of the three setters goes through assertNotStarted, so the collaborators are wired
        // before call() reads them.
        getAtomicStartSupport().assertNotStarted();

        this.heartbeatService = service;
    }

    public void setSource(Destination source) {
        getAtomicStartSupport().assertNotStarted();

        this.source = source;
    }

    public void setSession(Session session) {
        getAtomicStartSupport().assertNotStarted();

        this.session = session;
    }

    //****************************************************************************************
    // Extended methods
    //****************************************************************************************
    @Override
    protected void validateAtStart() {
        super.validateAtStart();

        // Checking all three here lets call(), handleMessage and newConsumer use them without null
        // checks, and a missing one is reported by name.
        if (getHeartbeatService() == null) {
            throw new IllegalStateException("heartbeatService not set");
        }

        if (getSource() == null) {
            throw new IllegalStateException("source not set");
        }

        if (getSession() == null) {
            throw new IllegalStateException("session not set");
        }
    }

    @Override
    protected void call()
    throws Exception {
        Logger log = getLogger();
        try {
            // The consumer is created inside the outer try, so the session is still closed when
            // creating the consumer fails.
            MessageConsumer consumer = newConsumer();
            try {
                while (!isInterrupted()) {
                    if (log.isDebugEnabled()) {
                        log.debug("Waiting for message");
                    }

                    // This call blocks with no timeout. Under JMS it returns null when the
                    // consumer is closed while waiting, which is why a null message is skipped.
                    Message message = consumer.receive();

                    if (message != null) {
                        if (log.isDebugEnabled()) {
                            log.debug("Message received");
                        }

                        handleMessage(message);
                    }
                }
            }
            finally {
                // The consumer is closed before the session, both when the loop ends and when
                // handleMessage throws, since that exception ends call().
                consumer.close();
            }
        }
        finally {
            getSession().close();
        }
    }

    //****************************************************************************************
    // Protected methods
    //****************************************************************************************
    protected void handleMessage(Message message)
    throws JMSException {
        // The result is null for a non-object message or for a payload that is not a Heartbeat,
        // and such a message is dropped after extractHeartbeat has logged it.
        Heartbeat heartbeat = extractHeartbeat(message);

        if (heartbeat != null) {
            ServerHeartbeatService service = getHeartbeatService();

            service.sendReplyMessage(message, heartbeat.getEndpoint());
            service.queueHeartbeat(heartbeat);
        }
    }

    protected MessageConsumer newConsumer()
    throws JMSException {
        // A new consumer is made on each run of call(), from the configured session and
        // destination.
        return getSession().createConsumer(getSource());
    }

    protected Session getSession() {
        return session;
    }

    protected Destination getSource() {
        return source;
    }

    protected Heartbeat extractHeartbeat(Message message)
    throws JMSException {
        Logger logger = getLogger();

        Heartbeat result = null;

        // Only an ObjectMessage can carry a Heartbeat; any other message type gets the warning at
        // the bottom and yields null.
        if (message instanceof ObjectMessage) {
            ObjectMessage objectMessage = (ObjectMessage)message;

            // The package restriction is set only on ActiveMQ's own message class, so
            // ObjectMessages of other providers are read without it.
            if (objectMessage instanceof ActiveMQObjectMessage) {
                // Only the classes of a heartbeat may be read from the payload.
                ((ActiveMQObjectMessage)objectMessage).setTrustAllPackages(false);
                ((ActiveMQObjectMessage)objectMessage).setTrustedPackages(HEARTBEAT_PACKAGES);
            }

            Object payload;
            try {
                // getObject deserializes the payload. With the package list set, a class from
                // outside those packages raises a JMSException here.
                payload = objectMessage.getObject();
            }
            catch (JMSException e) {
                // A payload of another class is refused before it is read.
                payload = e;
            }

            // Because the exception is stored as the payload, it fails this test and its text goes
            // into the warning. A refused payload is therefore logged and skipped instead of
            // ending the receive loop.
            if (payload instanceof Heartbeat) {
                result = (Heartbeat)payload;
            }
            else {
                logger.warn("Expected " + Heartbeat.class.getSimpleName() + ", " +
                        "but got " + payload);
            }
        }
        else {
            logger.warn("Expected " + ObjectMessage.class.getSimpleName() + ", " +
                    "but got " + message);
        }

        return result;
    }

    protected ServerHeartbeatService getHeartbeatService() {
        return heartbeatService;
    }
}
