/*
 * Accepts heartbeats and delivers each one, stamped with its arrival time, to the registered
 * listeners on a dispatch executor, and sends replies on a separate reply executor. All
 * configuration setters must be called before start. start checks that configuration, opens a
 * reply session and producer, and launches a ReceiveThread with its own session, the source
 * destination and an internal latch. stop only interrupts that thread. The internal latch's
 * action, completeShutdown, stops both executors, closes the reply session and finally counts down
 * the caller's shutdown latch.
 */
package com.torrotix.anthill3.heartbeat.server;

import com.torrotix.anthill3.heartbeat.Heartbeat;
import com.torrotix.concurrent.ActionCountDownLatch;
import com.torrotix.concurrent.AtomicStartSupport;
import com.torrotix.devilfish.client.ServiceEndpoint;
import com.torrotix.devilfish.server.Service;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;

import javax.jms.Connection;
import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageProducer;
import javax.jms.Session;

import org.apache.log4j.Logger;

public class ServerHeartbeatService
implements Service {
    //**********************************************************************************************
    // Class members
    //**********************************************************************************************
    public static final String SERVICE_NAME = "ServerHeartbeatService";

    //**********************************************************************************************
    // Instance members
    //**********************************************************************************************
    private AtomicStartSupport atomicStartSupport = new AtomicStartSupport();

    /**
     * Copy-on-write, so listeners can be added or removed while fireHeartbeatEvent is iterating;
     * each loop sees the list as it was when that iteration began.
     */
    private List<HeartbeatListener> listeners =
            new CopyOnWriteArrayList<HeartbeatListener>();

    private Logger logger = Logger.getLogger(getClass());

    /**
     * Supplied by the caller and counted down as the last step of completeShutdown, after the
     * executors are stopped and the reply session is closed.
     */
    private CountDownLatch shutdownLatch;

    private Connection connection;

    private Destination source;

    private ExecutorService dispatchExecutor;

    private ExecutorService replyExecutor;

    /**
     * Builds the reply messages and owns the reply producer; it is separate from the session that
     * the receive thread gets.
     */
    private Session replySession;

    private MessageProducer replyProducer;

    private ReceiveThread receiveThread;

    //**********************************************************************************************
    // Public methods
    //**********************************************************************************************
    @Override
    public String getServiceName() {
        return SERVICE_NAME;
    }

    public void setShutdownLatch(CountDownLatch shutdownLatch) {
        // Each setter refuses changes once start has run, so the values checked by validateAtStart
        // and handed to the receive thread stay fixed.
        getAtomicStartSupport().assertNotStarted();

        this.shutdownLatch = shutdownLatch;
    }

    public void setConnection(Connection connection) {
        getAtomicStartSupport().assertNotStarted();

        this.connection = connection;
    }

    public void setSource(Destination source) {
        getAtomicStartSupport().assertNotStarted();

        this.source = source;
    }

    public void setDispatchExecutor(ExecutorService dispatchExecutor) {
        getAtomicStartSupport().assertNotStarted();

        this.dispatchExecutor = dispatchExecutor;
    }

    public void setReplyExecutor(ExecutorService replyExecutor) {
        getAtomicStartSupport().assertNotStarted();

        this.replyExecutor = replyExecutor;
    }

    public void start()
    throws JMSException {
        getAtomicStartSupport().assertNotStartedAndSetStarted();

        validateAtStart();

        // The reply session and producer exist before the receive thread starts, so a reply
        // requested by the first incoming message already has a producer to use.
        setReplySession(newSession());
        setReplyProducer(newMessageProducer());

        // This internal latch carries completeShutdown as its action; the caller's latch is
        // counted down only from that method.
        CountDownLatch internalLatch = newShutdownLatch();

        // Calling newSession a second time gives the receive thread a session of its own, separate
        // from the reply session.
        ReceiveThread thread = newReceiveThread(internalLatch, newSession());
        setReceiveThread(thread);
        thread.start();
    }

    public void stop() {
        getAtomicStartSupport().assertStarted();

        // Returns without waiting; completion is signalled later through the shutdown latch, not
        // by this method returning.
        getReceiveThread().interrupt();
    }

    public boolean isStarted() {
        return getAtomicStartSupport().isStarted();
    }

    public void addListener(HeartbeatListener listener) {
        getListeners().add(listener);
    }

    public void removeListener(HeartbeatListener listener) {
        getListeners().remove(listener);
    }

    public void queueHeartbeat(Heartbeat heartbeat) {
        Logger log = getLogger();

        // The event is stamped on the calling thread, so timeReceived reflects when the heartbeat
        // was queued and not when it was dispatched.
        final HeartbeatEvent event = newHeartbeatEvent(heartbeat);

        if (log.isDebugEnabled()) {
            log.debug("Queueing heartbeat for event dispatch");
        }

        getDispatchExecutor().execute(new Runnable() {
            public void run() {
                Thread thread = Thread.currentThread();
                String name = thread.getName();
                try {
                    // The pool thread carries the event text while listeners run; a thread named w
                    // becomes "w: Heartbeat(name=a, hostname=h, endpointId=e)". finally restores
                    // the old name because the thread is reused for later tasks.
                    thread.setName(name + ": " + event);

                    fireHeartbeatEvent(event);
                }
                finally {
                    thread.setName(name);
                }
            }
        });
    }

    //**********************************************************************************************
    // Protected methods
    //**********************************************************************************************
    protected MessageProducer newMessageProducer()
    throws JMSException {
        // A producer with no fixed destination, so each send names its own target: the incoming
        // message's JMSReplyTo.
        return getReplySession().createProducer(null);
    }

    protected void sendReplyMessage(final Message message, final ServiceEndpoint endpoint)
    throws JMSException {
        // The send runs later on the reply executor and the caller returns at once; any failure
        // there, including building the reply, is logged and never reaches the caller.
        getReplyExecutor().execute(new Runnable() {
            public void run() {
                Logger log = getLogger();
                try {
                    if (log.isDebugEnabled()) {
                        log.debug("Sending heartbeat reply");
                    }

                    Message reply = newReplyMessage(endpoint);
                    // Replies are non-persistent, with default priority and no expiry, since a JMS
                    // time-to-live of zero means unlimited.
                    getReplyProducer().send(message.getJMSReplyTo(), reply,
                            DeliveryMode.NON_PERSISTENT, Message.DEFAULT_PRIORITY,
                            Message.DEFAULT_TIME_TO_LIVE);
                }
                catch (Throwable t) {
                    log.error("Heartbeat reply send failed", t);
                }
            }
        });
    }

    protected Message newReplyMessage(ServiceEndpoint endpoint)
    throws JMSException {
        Message result = getReplySession().createMessage();
        // The reply has no body; its only data is the endpointId string property, so the endpoint
        // passed in must not be null.
        result.setStringProperty("endpointId", endpoint.getEndpointId());
        return result;
    }

    protected HeartbeatEvent newHeartbeatEvent(Heartbeat heartbeat) {
        // The time is read through currentTimeMillis, which a subclass can override to supply
        // another clock.
        return new HeartbeatEvent(this, heartbeat, currentTimeMillis());
    }

    protected long currentTimeMillis() {
        return System.currentTimeMillis();
    }

    protected Session newSession()
    throws JMSException {
        // Non-transacted with auto-acknowledge, so the session acknowledges each message as it is
        // consumed.
        return getConnection().createSession(false, Session.AUTO_ACKNOWLEDGE);
    }

    protected ReceiveThread newReceiveThread(CountDownLatch latch, Session session) {
        ReceiveThread thread = new ReceiveThread();
        thread.setHeartbeatService(this);
        thread.setShutdownLatch(latch);
        thread.setSession(session);
        thread.setSource(getSource());

        return thread;
    }

    protected CountDownLatch newShutdownLatch() {
        return new ActionCountDownLatch(1, new Runnable() {
            public void run() {
                completeShutdown();
            }
        });
    }

    protected void completeShutdown() {
        // shutdownNow interrupts running dispatch and reply tasks, and queued tasks are never run,
        // so waiting heartbeats and replies are dropped.
        getDispatchExecutor().shutdownNow();
        getReplyExecutor().shutdownNow();
        try {
            // closing the session closes its reply producer too
            getReplySession().close();
        }
        catch (JMSException e) {
            // A failed close is only logged, so the shutdown latch below is still counted down.
            getLogger().error("Closing the reply session failed", e);
        }
        // Counted down last, so anyone waiting on this latch finds the executors stopped and the
        // reply session closed.
        getShutdownLatch().countDown();
    }

    protected void validateAtStart() {
        // The checks run in a fixed order and stop at the first unset value; no JMS session has
        // been created yet at this point.
        if (getShutdownLatch() == null) {
            throw new IllegalStateException("shutdownLatch is not set");
        }

        if (getConnection() == null) {
            throw new IllegalStateException("connection is not set");
        }

        if (getSource() == null) {
            throw new IllegalStateException("destination is not set");
        }

        if (getDispatchExecutor() == null) {
            throw new IllegalStateException("dispatchExecutor is not set");
        }

        if (getReplyExecutor() == null) {
            throw new IllegalStateException("replyExecutor is not set");
        }
    }

    /**
     * Synchronized because the logger is read from dispatch and reply threads and can be replaced
     * through setLogger.
     */
    protected synchronized Logger getLogger() {
        return logger;
    }

    protected synchronized void setLogger(Logger logger) {
        this.logger = logger;
    }

    protected CountDownLatch getShutdownLatch() {
        return shutdownLatch;
    }

    protected Connection getConnection() {
        return connection;
    }

    protected Destination getSource() {
        return source;
    }

    protected ReceiveThread getReceiveThread() {
        return receiveThread;
    }

    protected void setReceiveThread(ReceiveThread receiveThread) {
        this.receiveThread = receiveThread;
    }

    protected synchronized List<HeartbeatListener> getListeners() {
        return listeners;
    }

    /**
     * This replaces the whole collection; a fireHeartbeatEvent loop already running keeps using
     * the list it read when it started.
     */
    protected synchronized void setListeners(List<HeartbeatListener> listeners) {
        this.listeners = listeners;
    }

    protected ExecutorService getDispatchExecutor() {
        return dispatchExecutor;
    }

    protected void fireHeartbeatEvent(HeartbeatEvent event) {
        Logger log = getLogger();

        if (log.isDebugEnabled()) {
            log.debug("Delivering heartbeat event");
        }

        // Listeners are called one after another on the dispatch thread, in registration order; a
        // listener added twice is called twice.
        for (HeartbeatListener listener : getListeners()) {
            // Each listener's failure is caught so that later listeners still receive the event;
            // the error log holds only the message, and the stack trace is logged at debug level.
            try {

                listener.heartbeatReceived(event);
            }
            catch (Throwable t) {
                log.error("Heartbeat event delivery failed: " + t.getMessage());

                if (log.isDebugEnabled()) {
                    log.debug("Heartbeat event delivery failed (stacktrace)", t);
                }
            }
        }
    }

    protected void setAtomicStartSupport(AtomicStartSupport atomicStartSupport) {
        this.atomicStartSupport = atomicStartSupport;
    }

    protected AtomicStartSupport getAtomicStartSupport() {
        return atomicStartSupport;
    }

    protected ExecutorService getReplyExecutor() {
        return replyExecutor;
    }

    protected void setReplySession(Session replySession) {
        this.replySession = replySession;
    }

    protected Session getReplySession() {
        return replySession;
    }

    protected void setReplyProducer(MessageProducer replyProducer) {
        this.replyProducer = replyProducer;
    }

    protected MessageProducer getReplyProducer() {
        return replyProducer;
    }
}
