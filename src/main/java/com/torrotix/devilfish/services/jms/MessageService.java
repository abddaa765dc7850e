package com.torrotix.devilfish.services.jms;

import com.torrotix.devilfish.client.ServiceEndpoint;
import com.torrotix.devilfish.server.jms.JmsUtils;
import com.torrotix.devilfish.server.jms.ServiceReply;
import com.torrotix.devilfish.server.jms.ServiceRequest;

import java.io.IOException;
import java.util.UUID;

import javax.jms.Connection;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.ObjectMessage;
import javax.jms.Session;
import javax.jms.TemporaryQueue;

import org.apache.log4j.Logger;

/**
 * The client transport to the agents' JMS servers. Each request goes as an object message to the
 * request destination, with the agent's endpoint id in the {@link #ENDPOINT_ID_PROPERTY} property
 * (which the agent's selector reads), a correlation id and, when a reply is awaited, a temporary
 * queue of its own as reply-to. Safe for use by many threads: each call has its own session.
 */
public class MessageService {
    private static final Logger log = Logger.getLogger(MessageService.class);

    /**
     * The message property that names the endpoint a request is for.
     */
    public static final String ENDPOINT_ID_PROPERTY = "endpointId";

    private final Connection connection;

    private final Destination destination;

    /**
     * @param connection the JMS connection, started and owned by the caller; must not be null
     * @param destination the destination that the agents' JMS servers consume; must not be null
     */
    public MessageService(Connection connection, Destination destination) {
        if (connection == null) {
            throw new NullPointerException("connection");
        }
        if (destination == null) {
            throw new NullPointerException("destination");
        }
        this.connection = connection;
        this.destination = destination;
    }

    /**
     * Sends the request and waits for its reply as long as the request's own timeout says
     * (0 waits with no limit).
     * @param request the request
     * @param endpoint the endpoint
     * @return the reply
     * @throws IOException if the request cannot be sent or no reply comes in time
     */
    public ServiceReply send(ServiceRequest request, ServiceEndpoint endpoint) throws IOException {
        return send(request, endpoint, request.getTimeout());
    }

    /**
     * Sends the request and waits for its reply.
     * @param request the request
     * @param endpoint the endpoint
     * @param timeout how long to wait for the reply, in ms; 0 or less waits with no limit
     * @return the reply
     * @throws ReplyTimeoutException if no reply comes in time
     * @throws IOException if the request cannot be sent or the reply cannot be read
     */
    public ServiceReply send(ServiceRequest request, ServiceEndpoint endpoint, long timeout)
    throws IOException {
        Session session = null;
        TemporaryQueue replyQueue = null;
        MessageConsumer consumer = null;
        try {
            session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
            replyQueue = session.createTemporaryQueue();
            consumer = session.createConsumer(replyQueue);

            String correlationId = UUID.randomUUID().toString();
            ObjectMessage message = newMessage(session, request, endpoint);
            message.setJMSReplyTo(replyQueue);
            message.setJMSCorrelationID(correlationId);
            produce(session, message);

            Message reply = (timeout > 0) ? consumer.receive(timeout) : consumer.receive();
            if (reply == null) {
                throw new ReplyTimeoutException("No reply to " + request.getClass().getSimpleName()
                        + " (" + correlationId + ") from endpoint " + endpoint.getEndpointId()
                        + " within " + timeout + "ms");
            }
            return extractReply(reply);
        } catch (JMSException e) {
            throw new IOException("Unable to send " + request.getClass().getSimpleName()
                    + " to endpoint " + endpoint.getEndpointId() + ": " + e, e);
        } finally {
            JmsUtils.close(consumer);
            if (replyQueue != null) {
                try {
                    replyQueue.delete();
                } catch (JMSException e) {
                    log.debug("Unable to delete reply queue", e);
                }
            }
            JmsUtils.close(session);
        }
    }

    /**
     * Sends the request with no reply-to; no reply is awaited.
     * @param request the request
     * @param endpoint the endpoint
     * @throws IOException if the request cannot be sent
     */
    public void sendWithNoReply(ServiceRequest request, ServiceEndpoint endpoint) throws IOException {
        Session session = null;
        try {
            session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
            produce(session, newMessage(session, request, endpoint));
        } catch (JMSException e) {
            throw new IOException("Unable to send " + request.getClass().getSimpleName()
                    + " to endpoint " + endpoint.getEndpointId() + ": " + e, e);
        } finally {
            JmsUtils.close(session);
        }
    }

    private ObjectMessage newMessage(Session session, ServiceRequest request, ServiceEndpoint endpoint)
    throws JMSException {
        ObjectMessage message = session.createObjectMessage(request);
        message.setStringProperty(ENDPOINT_ID_PROPERTY, endpoint.getEndpointId());
        return message;
    }

    private void produce(Session session, Message message) throws JMSException {
        MessageProducer producer = session.createProducer(destination);
        try {
            producer.send(message);
        } finally {
            JmsUtils.close(producer);
        }
    }

    private ServiceReply extractReply(Message reply) throws JMSException, IOException {
        if (reply instanceof ObjectMessage) {
            Object payload = ((ObjectMessage) reply).getObject();
            if (payload instanceof ServiceReply) {
                return (ServiceReply) payload;
            }
            throw new IOException("Expected ServiceReply, but got " + payload);
        }
        throw new IOException("Expected object message, but got " + reply);
    }
}
