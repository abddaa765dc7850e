/*
 * Consumes heartbeat replies for one endpoint and reports the connection state to the owning
 * AgentHeartbeatService. call builds a selector from endpointId, opens a consumer on source, and
 * loops until interrupted. Each pass waits up to 2 * missCount * sendInterval for a message and
 * passes whether one arrived to setConnected. The consumer and then the session are closed when
 * the loop ends or throws.
 */
package com.torrotix.anthill3.heartbeat.agent;

import com.torrotix.concurrent.ServiceThread;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.Session;

import org.apache.log4j.Logger;

class ReceiveThread extends ServiceThread {
    private AgentHeartbeatService heartbeatService;
    private Session session;
    private Destination source;
    private String endpointId;
    
    private long sendInterval;
    private int missCount;
    
    
    /**
     * The thread name comes out as AgentHeartbeatService-ReceiveThread.
     */
    public ReceiveThread() {
        super(
                AgentHeartbeatService.class.getSimpleName() 
                        + "-" 
                        + ReceiveThread.class.getSimpleName());
    }
    
    
    public void setHeartbeatService(AgentHeartbeatService service) {
        getAtomicStartSupport().assertNotStarted();
        
        heartbeatService = service;
    }
    
    
    public void setSource(Destination source) {
        getAtomicStartSupport().assertNotStarted();
        
        this.source = source;
    }
    
    
    public void setSendInterval(long sendInterval) {
        getAtomicStartSupport().assertNotStarted();
        
        this.sendInterval = sendInterval;
    }
    
    
    public void setSession(Session session) {
        getAtomicStartSupport().assertNotStarted();
        
        this.session = session;
    }
    
    
    public void setMissCount(int missCount) {
        getAtomicStartSupport().assertNotStarted();
        
        this.missCount = missCount;
    }
    
    
    public void setEndpointId(String endpointId) {
        getAtomicStartSupport().assertNotStarted();
        
        this.endpointId = endpointId;
    }
    
    
    /**
     * endpointId is not checked here; the service checks it before building this thread.
     */
    @Override
    protected void validateAtStart() {
        super.validateAtStart();
        
        if (getHeartbeatService() == null) {
            throw new IllegalStateException("heartbeat service not set");
        }
        if (getSource() == null) {
            throw new IllegalStateException("source not set");
        }
        if (getSendInterval() <= 0) {
            throw new IllegalStateException("sendInterval not valid");
        }
        if (getSession() == null) {
            throw new IllegalStateException("session not set");
        }
        if (getMissCount() <= 0) {
            throw new IllegalStateException("missCount is invalid");
        }
    }


    /**
     * The session was created by the service but is closed here, after the consumer, whichever way
     * the loop exits.
     */
    protected void call() throws Exception {
        try {
            String selector = newMessageSelector(getEndpointId());
            MessageConsumer consumer = newConsumer(selector);
            try {
                while (!isInterrupted()) {
                    consumeReply(consumer);
                }
            }
            finally {
                consumer.close();
            }
        }
        finally {
            getSession().close();
        }
    }
    
    
    protected MessageConsumer newConsumer(String selector) throws JMSException {
        return getSession().createConsumer(getSource(), selector);
    }
    
    
    /**
     * Example: id a'b gives endpointId = 'a''b'. A null id is concatenated as the text null,
     * giving endpointId = 'null'.
     */
    protected String newMessageSelector(String id) {
        // Quotes inside a selector string literal are escaped by doubling them.
        String escapedId = id == null ? null : id.replace("'", "''");
        return "endpointId = '" + escapedId + "'";
    }
    
    
    protected Session getSession() {
        return session;
    }
    
    
    protected Destination getSource() {
        return source;
    }
    
    
    protected void consumeReply(MessageConsumer consumer) throws JMSException {
        Logger log = getLogger();
        
        if (log.isDebugEnabled()) {
            log.debug("Waiting for message");
        }
        
        // Both factors are validated to be positive, so the timeout is never 0, which in JMS would
        // block with no limit. Example: missCount 3 and sendInterval 1000 give a 6000 ms wait; a
        // null result means that wait passed with no reply.
        Message m = consumer.receive(2 * getMissCount() * getSendInterval());
        
        if (log.isDebugEnabled()) {
            if (m == null) {
                log.debug("Receive timeout");
            }
            else {
                log.debug("Received message");
            }
        }
        
        // Reported after every wait, so the connected state can change at most once per receive.
        getHeartbeatService().setConnected(m != null);
    }
    
    
    protected long getSendInterval() {
        return sendInterval;
    }
    
    
    protected AgentHeartbeatService getHeartbeatService() {
        return heartbeatService;
    }
    
    
    /**
     * Overridden only to call the inherited setter, keeping it synchronized on this thread object.
     */
    @Override
    protected synchronized void setLogger(Logger logger) {
        super.setLogger(logger);
    }
    
    
    protected int getMissCount() {
        return missCount;
    }
    
    
    protected String getEndpointId() {
        return endpointId;
    }
}
