package com.torrotix.commons.services.event;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MessageProducer;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.log4j.Logger;

/**
 * Publishes events as JSON text messages to a topic (or, with no topic, a queue) on the broker at
 * a URL. Each event is sent on a connection of its own, closed once the event is sent, so the
 * service holds nothing open between events.
 */
public class JMSEventService {
    private static final Logger log = Logger.getLogger(JMSEventService.class);

    private final String brokerUrl;
    private final String queueName;
    private final String topicName;
    private ConnectionFactory connectionFactory;

    /**
     * @param brokerUrl URL of the broker
     * @param queueName queue the events go to when no topic is named; may be null
     * @param topicName topic the events go to; may be null
     */
    public JMSEventService(String brokerUrl, String queueName, String topicName) {
        this.brokerUrl = brokerUrl;
        this.queueName = queueName;
        this.topicName = topicName;
    }

    /**
     * Checks the settings and readies the connection factory.
     */
    public void start() {
        if (brokerUrl == null) {
            throw new IllegalStateException("No broker URL");
        }
        if (topicName == null && queueName == null) {
            throw new IllegalStateException("Neither a topic nor a queue");
        }
        connectionFactory = new ActiveMQConnectionFactory(brokerUrl);
    }

    /**
     * Sends the event.
     * @param event the event
     * @throws JMSException if the broker cannot be reached or refuses the message
     */
    public void sendEvent(Event event) throws JMSException {
        if (connectionFactory == null) {
            throw new IllegalStateException("Not started");
        }
        Connection connection = connectionFactory.createConnection();
        try {
            Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
            Destination destination = topicName != null
                    ? session.createTopic(topicName)
                    : session.createQueue(queueName);
            MessageProducer producer = session.createProducer(destination);
            producer.send(session.createTextMessage(event.getProperties().toString()));
            if (log.isDebugEnabled()) {
                log.debug("Sent event to " + destination + " at " + brokerUrl);
            }
        } finally {
            connection.close();
        }
    }
}
