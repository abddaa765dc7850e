/*
 * Runs the agent side of a heartbeat over JMS. Each setter is called before start, which builds
 * two sessions from the shared connection. One session goes to a SendThread that periodically
 * publishes the Heartbeat to destination. The other goes to a ReceiveThread that waits on replyTo
 * for replies matching endpointId. After each reply or timeout, the receive thread calls
 * setConnected, which flips an atomic flag and notifies the registered ConnectionListeners only
 * when the value changes. stop interrupts both threads, which share one internal latch whose
 * action counts down the caller's shutdownLatch through completeShutdown.
 */
package com.torrotix.anthill3.heartbeat.agent;

import com.torrotix.anthill3.heartbeat.Heartbeat;
import com.torrotix.concurrent.ActionCountDownLatch;
import com.torrotix.concurrent.AtomicStartSupport;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.jms.Connection;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Session;

import org.apache.log4j.Logger;

/**
 * This is the "service" for the agent side of the heartbeat.
 * It takes care of all of the send and receive message logic.
 */
public class AgentHeartbeatService {
    /**
     * Every setter calls assertNotStarted, and start calls assertNotStartedAndSetStarted, so
     * configuration is meant to be fixed once start has run.
     */
    private AtomicStartSupport atomicStartSupport = new AtomicStartSupport();
    
    /**
     * Starts false, so a timeout before any reply fires no event; the first received reply moves
     * it to true and fires connectionEstablished.
     */
    private AtomicBoolean atomicConnected = new AtomicBoolean();
    
    private Logger logger;
    
    /**
     * Supplied by the caller and counted down from completeShutdown, which the internal latch
     * built in start runs as its action; validateAtStart requires it to be non-null.
     */
    private CountDownLatch shutdownLatch;
    private Connection connection;
    
    private Heartbeat heartbeat;
    private Destination destination;
    private Destination replyTo;
    private long sendInterval;
    private long initialSendDelay;
    /**
     * Sets the receive timeout: ReceiveThread waits 2 * missCount * sendInterval, so missCount 3
     * with sendInterval 1000 ms gives 6000 ms before a wait counts as a miss.
     */
    private int missCount;
    /**
     * Sent as a string property on every heartbeat and used in the receive thread's selector, so
     * only replies carrying this id are consumed.
     */
    private String endpointId;
    
    private SendThread sendThread;
    private ReceiveThread receiveThread;
    
    /**
     * Created lazily by getListeners; stays null until the first add, remove or fire.
     */
    private List<ConnectionListener> listeners;
    
    
    
    public void setShutdownLatch(CountDownLatch aLatch) {
        getAtomicStartSupport().assertNotStarted();
        
        shutdownLatch = aLatch;
    }
    
    
    public void setConnection(Connection aConnection) {
        getAtomicStartSupport().assertNotStarted();
        
        connection = aConnection;
    }
    
    
    public void setHeartbeat(Heartbeat aHeartbeat) {
        getAtomicStartSupport().assertNotStarted();
        
        heartbeat = aHeartbeat;
    }
    
    
    public void setDestination(Destination aDestination) {
        getAtomicStartSupport().assertNotStarted();
        
        destination = aDestination;
    }
    
    
    public void setReplyTo(Destination aDestination) {
        getAtomicStartSupport().assertNotStarted();
        
        replyTo = aDestination;
    }
    
    
    public void setSendInterval(long aSendInterval) {
        getAtomicStartSupport().assertNotStarted();
        
        sendInterval = aSendInterval;
    }
    
    
    /**
     * Set the initial send delay for the periodic agent heartbeats sent to the
     * server.
     * 
     * @param initialSendDelay The length of time to wait before sending the
     *          first heartbeat to the server.
     */
    public void setInitialSendDelay(long initialSendDelay) {
        getAtomicStartSupport().assertNotStarted();
        
        this.initialSendDelay = initialSendDelay;
    }
    
    
    public void setMissCount(int missCount) {
        getAtomicStartSupport().assertNotStarted();
        
        this.missCount = missCount;
    }
    
    
    public void setEndpointId(String endpointId) {
        getAtomicStartSupport().assertNotStarted();
        
        this.endpointId = endpointId;
    }
    
    
    public void start() throws JMSException {
        getAtomicStartSupport().assertNotStartedAndSetStarted();
        
        // Fail fast before we do anything interesting.
        //
        validateAtStart();
        
        // We need two extra references to go to each thread. Once they both 
        // countDown, we can complete a full shutdown.
        //
        CountDownLatch internalLatch = newShutdownLatch();
        
        // Kept in a local so it can be closed if the second session cannot be created; once both
        // threads exist, each one closes its own session when its call ends.
        Session sendSession = newSession();
        setSendThread(
                newSendThread(
                        internalLatch, 
                        sendSession));
        try {
            setReceiveThread(
                    newReceiveThread(
                            internalLatch, 
                            newSession()));
        }
        catch (JMSException e) {
            // The first session is not left open when the second cannot be made.
            sendSession.close();
            throw e;
        }
        
        // Neither thread is started until both are built, so a failure while building either
        // leaves no thread running.
        getSendThread().start();
        getReceiveThread().start();
    }
    
    
    /**
     * Only interrupts; each thread's loop checks isInterrupted and closes its producer or consumer
     * and its session in finally blocks. Completion is signalled later through the shutdown latch,
     * not by this method returning.
     */
    public void stop() {
        getAtomicStartSupport().assertStarted();
        
        getSendThread().interrupt();
        getReceiveThread().interrupt();
    }
    
    
    public boolean isStarted() {
        return getAtomicStartSupport().isStarted();
    }
    
    
    /**
     * Works before or after start; the copy-on-write list lets the receive thread iterate over
     * listeners while others are added or removed.
     */
    public void addListener(ConnectionListener aListener) {
        getListeners().add(aListener);
    }
    
    
    public void removeListener(ConnectionListener aListener) {
        getListeners().remove(aListener);
    }
    
    
    /**
     * Non-transacted with DUPS_OK_ACKNOWLEDGE, so the provider may acknowledge lazily and
     * redeliver; a duplicate reply only sets connected to true again, which fires no event.
     */
    protected Session newSession() throws JMSException {
        return getConnnection().createSession(
                false, 
                Session.DUPS_OK_ACKNOWLEDGE);
    }
    
    
    protected SendThread newSendThread(CountDownLatch aLatch, Session aSession) {
        SendThread thread = new SendThread();
        thread.setShutdownLatch(aLatch);
        thread.setSession(aSession);
        thread.setDestination(getDestination());
        thread.setHeartbeat(getHeartbeat());
        thread.setSendInterval(getSendInterval());
        thread.setInitialSendDelay(getInitialSendDelay());
        thread.setReplyTo(getReplyTo());
        thread.setEndpointId(getEndpointId());
        return thread;
    }
    
    
    protected ReceiveThread newReceiveThread(CountDownLatch aLatch, Session aSession) {
        ReceiveThread thread = new ReceiveThread();
        thread.setHeartbeatService(this);
        thread.setShutdownLatch(aLatch);
        thread.setSession(aSession);
        thread.setSource(getReplyTo());
        thread.setSendInterval(getSendInterval());
        thread.setMissCount(getMissCount());
        thread.setEndpointId(getEndpointId());
        return thread;
    }
    
    
    /**
     * The count of two matches the two threads that are handed this latch; the action calls
     * completeShutdown.
     */
    protected CountDownLatch newShutdownLatch() {
        return new ActionCountDownLatch(
                2, 
                new Runnable() {
                    public void run() {
                        completeShutdown();
                    }
                });
    }
    
    
    protected void completeShutdown() {
        getShutdownLatch().countDown();
    }

    
    /**
     * Checks only the service's own fields. initialSendDelay is not checked here, although
     * SendThread's own validation rejects a value of zero or less.
     */
    protected void validateAtStart() {
        if (getShutdownLatch() == null) {
            throw new IllegalStateException("shutdownLatch is not set");
        }
        if (getConnnection() == null) {
            throw new IllegalStateException("connection is not set");
        }
        if (getHeartbeat() == null) {
            throw new IllegalStateException("heartbeat is not set");
        }
        if (getDestination() == null) {
            throw new IllegalStateException("destination is not set");
        }
        if (getReplyTo() == null) {
            throw new IllegalStateException("replyTo is not set");
        }
        if (getSendInterval() <= 0) {
            throw new IllegalStateException("sendInterval is not valid");
        }
        if (getMissCount() <= 0) {
            throw new IllegalStateException("missCount is not valid");
        }
        if (getEndpointId() == null) {
            throw new IllegalStateException("endpointId is not set");
        }
    }
    
    
    protected synchronized void setLogger(Logger aLogger) {
        logger = aLogger;
    }
    
    
    /**
     * Synchronized so that concurrent first calls, from the receive thread and from callers,
     * create and share a single logger.
     */
    protected synchronized Logger getLogger() {
        if (logger == null) {
            logger = Logger.getLogger(getClass());
        }
        return logger;
    }
    
    
    protected CountDownLatch getShutdownLatch() {
        return shutdownLatch;
    }
    
    
    protected Connection getConnnection() {
        return connection;
    }
    
    
    protected Heartbeat getHeartbeat() {
        return heartbeat;
    }
    
    
    protected Destination getDestination() {
        return destination;
    }
    
    
    protected Destination getReplyTo() {
        return replyTo;
    }
    
    
    protected long getSendInterval() {
        return sendInterval;
    }
    
    
    /**
     * Gets the initial send delay so it can be passed to the SendThread object
     * when doing initialization in {@link #newSendThread(CountDownLatch,Session)}.
     * 
     * @return Gets the initial send delay.
     */
    protected long getInitialSendDelay() {
        return initialSendDelay;
    }
    
    
    protected SendThread getSendThread() {
        return sendThread;
    }
    
    
    protected void setSendThread(SendThread aThread) {
        sendThread = aThread;
    }
    
    
    protected ReceiveThread getReceiveThread() {
        return receiveThread;
    }
    
    
    protected void setReceiveThread(ReceiveThread aThread) {
        receiveThread = aThread;
    }
    
    
    /**
     * Synchronized lazy creation, so callers on different threads get the same list.
     */
    protected synchronized List<ConnectionListener> getListeners() {
        if (listeners == null) {
            listeners = new CopyOnWriteArrayList<ConnectionListener>();
        }
        return listeners;
    }
    
    
    protected synchronized void setListeners(List<ConnectionListener> aList) {
        listeners = aList;
    }
    
    
    public boolean isConnected() {
        return getAtomicConnected().get();
    }
    
    
    /**
     * Called by the receive thread after every wait. getAndSet returns the previous value, and an
     * event fires only on a change. Example: a reply while false gives true and
     * connectionEstablished; another reply fires nothing; a timeout gives false and
     * connectionBroken.
     */
    protected void setConnected(boolean connected) {
        Logger log = getLogger();
        
        boolean wasConnected = getAndSetConnected(connected);
        
        if (log.isDebugEnabled()) {
            log.debug("Connection status update: wasConnected " + wasConnected + ", connected " + connected);
        }
        
        if (connected != wasConnected) {
            fireConnectionEvent(
                    new ConnectionEvent(this, connected));
        }
    }
    
    
    protected boolean getAndSetConnected(boolean connected) {
        return getAtomicConnected().getAndSet(connected);
    }
    
    
    /**
     * Listeners run on the calling thread, which is the receive thread, so a slow listener delays
     * the next receive; iteration walks a snapshot of the copy-on-write list.
     */
    protected void fireConnectionEvent(ConnectionEvent event) {
        Logger log = getLogger();
        
        if (log.isDebugEnabled()) {
            log.debug("Firing connection event: connected " + event.isConnected());
        }
        
        for (ConnectionListener listener : getListeners()) {
            if (event.isConnected()) {
                listener.connectionEstablished(event);
            }
            else {
                listener.connectionBroken(event);
            }
        }
    }
    
    
    protected AtomicBoolean getAtomicConnected() {
        return atomicConnected;
    }
    
    
    protected void setAtomicConnected(AtomicBoolean atomicConnected) {
        this.atomicConnected = atomicConnected;
    }
    
    
    protected void setAtomicStartSupport(AtomicStartSupport atomicStartSupport) {
        this.atomicStartSupport = atomicStartSupport;
    }
    
    
    protected AtomicStartSupport getAtomicStartSupport() {
        return atomicStartSupport;
    }
    
    
    protected int getMissCount() {
        return missCount;
    }
    
    
    protected String getEndpointId() {
        return endpointId;
    }
}
