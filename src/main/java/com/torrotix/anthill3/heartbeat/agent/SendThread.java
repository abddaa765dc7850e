/*
 * Publishes the agent's Heartbeat to a destination at a fixed interval on its own thread. call
 * opens a producer, sleeps for initialSendDelay, then loops until interrupted. On each pass it
 * builds an ObjectMessage carrying the heartbeat, with replyTo and an endpointId property, sends
 * it non-persistently, and sleeps for sendInterval. The producer and then the session are closed
 * when the loop ends or throws, so this thread owns the session it was given.
 */
package com.torrotix.anthill3.heartbeat.agent;

import com.torrotix.anthill3.heartbeat.Heartbeat;
import com.torrotix.concurrent.ServiceThread;

import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageProducer;
import javax.jms.Session;

import org.apache.log4j.Logger;

class SendThread extends ServiceThread {
    private Session session;
    private Destination destination;
    private Destination replyTo;
    private Heartbeat heartbeat;
    
    private long sendInterval;
    private long initialSendDelay;
    private String endpointId;
    
    
    /**
     * The thread name comes out as AgentHeartbeatService-SendThread.
     */
    public SendThread() {
        super(
                AgentHeartbeatService.class.getSimpleName() 
                        + "-" 
                        + SendThread.class.getSimpleName());
    }
    
    
    public void setDestination(Destination aDestination) {
        getAtomicStartSupport().assertNotStarted();
        
        destination = aDestination;
    }
    
    
    public void setSession(Session aSession) {
        getAtomicStartSupport().assertNotStarted();
        
        session = aSession;
    }
    
    
    public void setHeartbeat(Heartbeat aHeartbeat) {
        getAtomicStartSupport().assertNotStarted();
        
        heartbeat = aHeartbeat;
    }
    
    
    public void setSendInterval(long aSendInterval) {
        getAtomicStartSupport().assertNotStarted();
        
        sendInterval = aSendInterval;
    }
    
    
    public void setInitialSendDelay(long initialSendDelay) {
        getAtomicStartSupport().assertNotStarted();
        
        this.initialSendDelay = initialSendDelay;
    }
    
    
    public void setReplyTo(Destination replyTo) {
        getAtomicStartSupport().assertNotStarted();
        
        this.replyTo = replyTo;
    }
    
    
    public void setEndpointId(String endpointId) {
        getAtomicStartSupport().assertNotStarted();
        
        this.endpointId = endpointId;
    }
    
    
    @Override
    protected void validateAtStart() {
        super.validateAtStart();
        
        if (getDestination() == null) {
            throw new IllegalStateException("destination not set");
        }
        if (getSession() == null) {
            throw new IllegalStateException("session not set");
        }
        if (getHeartbeat() == null) {
            throw new IllegalStateException("hearbeat not set");
        }
        if (getSendInterval() <= 0) {
            throw new IllegalStateException("sendInterval not valid");
        }
        // Unlike the service's own check, this one requires a delay above zero, so a delay left at
        // the default of 0 is rejected here.
        if (getInitialSendDelay() <= 0) {
            throw new IllegalStateException("initialSendInterval not valid");
        }
        if (getReplyTo() == null) {
            throw new IllegalStateException("replyTo not set");
        }
        if (getEndpointId() == null) {
            throw new IllegalStateException("endpointId not set");
        }
    }


    protected void call() throws Exception {
        Logger log = getLogger();
        // Read once before the loop; the setters refuse changes after start, so the value cannot
        // change mid-run.
        long interval = getSendInterval();
        
        try {
            MessageProducer producer = newProducer();
            try {
                // Wait for the initial delay before sending the first heartbeat.
                //
                if (log.isDebugEnabled()) {
                    log.debug("Waiting " + getInitialSendDelay() + "ms before first heartbeat");
                }
                
                // Example: an initial delay of 5000 and an interval of 1000 send the first
                // heartbeat at about 5000 ms, then one roughly every 1000 ms plus send time.
                sleepFor(getInitialSendDelay());
                
                // Now we loop sending regular messages.
                //
                while (!isInterrupted()) {
                    // A fresh message is built on every pass instead of one being reused across
                    // sends.
                    Message message = newMessage();
                    sendMessage(producer, message);
                    
                    if (log.isDebugEnabled()) {
                        log.debug("Sent heartbeat; next heartbeat in " + interval + "ms");
                    }
                    
                    sleepFor(interval);
                }
            }
            finally {
                producer.close();
            }
        }
        finally {
            getSession().close();
        }
    }
    
    
    private void sendMessage(MessageProducer producer, Message m) throws JMSException { 
        // jms defines 10 levels of priority (0 -> 9).  normal default priority is 4.
        int priority = Message.DEFAULT_PRIORITY;
        // Non-persistent delivery means the provider need not store the message; a heartbeat that
        // is lost is followed by the next one an interval later.
        int deliveryMode = DeliveryMode.NON_PERSISTENT;
        // DEFAULT_TIME_TO_LIVE is 0, which JMS defines as never expiring.
        producer.send(m, deliveryMode, priority, Message.DEFAULT_TIME_TO_LIVE);
    }
    
    
    /**
     * replyTo tells the receiving side where to answer, which is the destination ReceiveThread
     * consumes. The endpointId property is the field that ReceiveThread's selector matches.
     */
    protected Message newMessage() throws JMSException {
        Message message = getSession().createObjectMessage(
                getHeartbeat());
        
        message.setJMSReplyTo(getReplyTo());
        message.setStringProperty(
                "endpointId", 
                getEndpointId());
        
        return message;
    }
    
    
    protected MessageProducer newProducer() throws JMSException {
        // Every send goes to the destination fixed at creation; the send call does not name one.
        return getSession().createProducer(getDestination());
    }
    
    
    protected Session getSession() {
        return session;
    }
    
    
    protected long getSendInterval() {
        return sendInterval;
    }
    
    
    protected Destination getDestination() {
        return destination;
    }
    
    
    protected Heartbeat getHeartbeat() {
        return heartbeat;
    }
    
    
    protected long getInitialSendDelay() {
        return initialSendDelay;
    }
    
    
    protected String getEndpointId() {
        return endpointId;
    }
    
    
    protected Destination getReplyTo() {
        return replyTo;
    }
    
    
    /**
     * Overridden only to call the inherited setter, keeping it synchronized on this thread object.
     */
    @Override
    protected synchronized void setLogger(Logger logger) {
        super.setLogger(logger);
    }
}
