package com.torrotix.devilfish.server.jms;

import com.torrotix.commons.util.Exceptions;

import javax.jms.Connection;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Session;

import org.apache.activemq.broker.BrokerService;
import org.apache.log4j.Logger;

/**
 * General JMS utilities.
 */
public final class JmsUtils {

    /**
     * The log.
     */
    private static final Logger log = Logger.getLogger(JmsUtils.class);

    /**
     * Stops an embedded ActiveMQ instance. Exceptions are logged.
     * @param broker the broker instance; null values are ignored
     */
    public static void stop(BrokerService broker) {
        if (broker != null) {
            try {
                broker.stop();
            } catch (Exception e) {
                if (!Exceptions.isCauseInterruption(e)) {
                    log.error("BrokerService.stop() threw exception", e);
                } else if (log.isDebugEnabled()) {
                    log.debug("BrokerService.stop() interrupted", e);
                }
            }
        }
    }

    /**
     * Closes a JMS connection. Exceptions are logged.
     * @param connection the connection; null values are ignored
     */
    public static void close(Connection connection) {
        if (connection != null) {
            try {
                connection.close();
            } catch (Exception e) {
                if (!Exceptions.isCauseInterruption(e)) {
                    log.error("Connection.close() threw exception", e);
                } else if (log.isDebugEnabled()) {
                    log.debug("Connection.close() interrupted", e);
                }
            }
        }
    }

    /**
     * Closes a JMS message producer. Exceptions are logged.
     * @param producer the producer; null values are ignored
     */
    public static void close(MessageProducer producer) {
        if (producer != null) {
            try {
                producer.close();
            } catch (Exception e) {
                if (!Exceptions.isCauseInterruption(e)) {
                    log.error("MessageProducer.close() threw exception", e);
                } else if (log.isDebugEnabled()) {
                    log.debug("MessageProducer.close() interrupted", e);
                }
            }
        }
    }

    /**
     * Closes a JMS session. Exceptions are logged.
     * @param session the session; null values are ignored
     */
    public static void close(Session session) {
        if (session != null) {
            try {
                session.close();
            } catch (Exception e) {
                if (!Exceptions.isCauseInterruption(e)) {
                    log.error("Session.close() threw exception", e);
                } else if (log.isDebugEnabled()) {
                    log.debug("Session.close() interrupted", e);
                }
            }
        }
    }

    /**
     * Closes a JMS message consumer. Exceptions are logged.
     * @param consumer the consumer; null values are ignored
     */
    public static void close(MessageConsumer consumer) {
        if (consumer != null) {
            try {
                consumer.close();
            } catch (Exception e) {
                if (!Exceptions.isCauseInterruption(e)) {
                    log.error("MessageConsumer.close() threw exception", e);
                } else if (log.isDebugEnabled()) {
                    log.debug("MessageConsumer.close() interrupted", e);
                }
            }
        }
    }

    /**
     * Create these utilities.
     */
    private JmsUtils() {
    }
}
