/*
 * Exercises a JMS request server through a JmsAgent, which is built from a registry holding a
 * Probe service and a latch-backed PingService, plus a shutdown latch and an executor.
 * ProbeRequest drives Probe: it throws for its first N executions (an IllegalStateException
 * wrapping IOException "root") and then replies OK, while its complete step waits on a latch the
 * test opens. The tests check that only the agent-1 endpoint is served, that correlation IDs are
 * echoed, that retries stop at the attempt limit and that timeouts occur. They also check that
 * stopping the agent's server waits for running work, and that DevilfishTask replies with the root
 * cause.
 */
package com.torrotix.devilfish.server.jms;

import static org.junit.Assert.*;

import com.torrotix.devilfish.common.InternalServiceException;
import com.torrotix.devilfish.server.Service;
import com.torrotix.devilfish.server.ServiceRegistry;
import com.torrotix.devilfish.services.ClientRetryConstants;
import com.torrotix.devilfish.services.jms.MessageService;
import com.torrotix.devilfish.services.jms.ReplyTimeoutException;
import com.torrotix.devilfish.services.jms.ServiceRequestSender;
import com.torrotix.devilfish.services.ping.PingService;
import com.torrotix.devilfish.services.ping.jms.JmsPingServiceClientFactory;
import com.torrotix.testsupport.JmsAgent;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.jms.Connection;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.ObjectMessage;
import javax.jms.Queue;
import javax.jms.Session;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

public class JmsDevilfishServerTest {
    @Rule
    public Timeout timeout = Timeout.seconds(20);

    /** Counts its calls; fails the first {@code failures} calls of a ProbeRequest. */
    static class Probe implements Service {
        /**
         * Shared by every request run against this Probe, so failure counting spans requests until
         * a test resets it with getAndSet(0).
         */
        final AtomicInteger calls = new AtomicInteger();
        /**
         * Opened by the test once it has read the reply; ProbeRequest.complete blocks on it.
         */
        final CountDownLatch replyReceived = new CountDownLatch(1);
        /**
         * Counted down only when complete saw replyReceived open within 5 seconds, so reaching
         * zero shows complete ran after the reply had arrived.
         */
        final CountDownLatch completedAfterReply = new CountDownLatch(1);

        public String getServiceName() {
            return "Probe";
        }
    }

    static class ProbeRequest implements TwoStageServiceRequest {
        private static final long serialVersionUID = 1L;
        /**
         * How many of the Probe's first calls throw: with failures = 2, calls 1 and 2 throw and
         * call 3 replies OK.
         */
        private final int failures;
        /**
         * Returned through getTimeout; the timeout test lowers it to 100 for an endpoint that
         * nobody serves.
         */
        private long timeout = 5000;

        ProbeRequest(int failures) {
            this.failures = failures;
        }

        public long getTimeout() {
            return timeout;
        }

        public void setTimeout(long timeout) {
            this.timeout = timeout;
        }

        public String getServiceName() {
            return "Probe";
        }

        public ServiceReply execute(Service service) {
            // incrementAndGet makes the first call see 1, so the call fails while the running
            // count is at most failures.
            if (((Probe) service).calls.incrementAndGet() <= failures) {
                // The IOException cause is what the tests expect to reach callers, as
                // "java.io.IOException: root", rather than the wrapper.
                throw new IllegalStateException("wrapped", new IOException("root"));
            }
            return new OkReply();
        }

        public void complete(Service service) {
            Probe probe = (Probe) service;
            try {
                // Only counts completedAfterReply down if the test released replyReceived; after a
                // 5-second timeout it returns without signalling.
                if (probe.replyReceived.await(5, TimeUnit.SECONDS)) {
                    probe.completedAfterReply.countDown();
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag that await cleared, so the thread running complete
                // still sees the interrupt.
                Thread.currentThread().interrupt();
            }
        }

        public void unableToComplete(Service service) {
        }
    }

    /** Runs for a while, deaf to interrupts. */
    static class SlowRequest extends ProbeRequest {
        private static final long serialVersionUID = 1L;

        SlowRequest() {
            super(0);
        }

        @Override
        public ServiceReply execute(Service service) {
            ((Probe) service).calls.incrementAndGet();
            // Spins for 300,000,000 ns (300 ms) instead of sleeping, so an interrupt cannot end it
            // early; stopping the server then has to wait for it.
            for (long end = System.nanoTime() + 300_000_000L; System.nanoTime() < end; ) {
                Thread.onSpinWait();
            }
            return new OkReply();
        }
    }

    private JmsAgent agent;
    private Connection connection;
    private Queue requests;
    /**
     * Handed to the agent; the stop test asserts it is terminated after the server stops.
     */
    private ExecutorService executor = Executors.newCachedThreadPool();
    private Probe probe = new Probe();
    /**
     * Opened by the anonymous PingService registered in setUp.
     */
    private CountDownLatch pinged = new CountDownLatch(1);
    private AtomicInteger downs = new AtomicInteger();
    private volatile String lastThread;
    /**
     * Each countDown is counted and its thread name recorded, so the stop test can check for
     * exactly one call made from a JmsDevilfishServer- thread.
     */
    private CountDownLatch shutdown = new CountDownLatch(1) {
        @Override
        public void countDown() {
            downs.incrementAndGet();
            lastThread = Thread.currentThread().getName();
            super.countDown();
        }
    };
    private MessageService messages;

    @Before
    public void setUp() throws Exception {
        ServiceRegistry registry = new ServiceRegistry();
        registry.addService(probe);
        registry.addService(new PingService() {
            @Override
            public void ping() {
                pinged.countDown();
            }
        });
        // Each test gets a fresh agent built over this registry, the shutdown latch and the
        // executor.
        agent = new JmsAgent("jmsServerTest", registry, shutdown, executor);
        connection = agent.connection;
        requests = agent.requests;
        messages = agent.messages;
    }

    @After
    public void tearDown() throws Exception {
        agent.close();
    }

    @Test
    public void servesItsOwnEndpointOnlyAndAnswersReplyToWithCorrelationId() throws Exception {
        Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
        Queue replies = session.createTemporaryQueue();
        // agent-2 is sent first, but only agent-1 is served, so the single reply must carry
        // "c-agent-1"; agent-2's message stays on the queue for the selector read at the end.
        for (String id : new String[] {"agent-2", "agent-1"}) {
            ObjectMessage message = session.createObjectMessage(new ProbeRequest(0));
            message.setStringProperty("endpointId", id);
            message.setJMSReplyTo(replies);
            message.setJMSCorrelationID("c-" + id);
            session.createProducer(requests).send(message);
        }
        Message reply = session.createConsumer(replies).receive(5000);
        assertEquals("c-agent-1", reply.getJMSCorrelationID());
        assertEquals(Status.OK, ((ServiceReply) ((ObjectMessage) reply).getObject()).getStatus());
        // Lets ProbeRequest.complete go on, which proves it waits for the reply instead of running
        // before it.
        probe.replyReceived.countDown();
        assertTrue(probe.completedAfterReply.await(5, TimeUnit.SECONDS));
        // One call only: the agent-2 request was never executed.
        assertEquals(1, probe.calls.get());
        assertNotNull(session.createConsumer(requests, "endpointId = 'agent-2'").receive(5000));
    }

    @Test
    public void pingOverJmsReachesTheAgentsPingService() throws Exception {
        new JmsPingServiceClientFactory(messages).newPingServiceClient(JmsAgent.endpoint("agent-1")).ping();
        // Checked without waiting, so this holds only if ping() returns after the agent's service
        // has run.
        assertEquals(0, pinged.getCount());
    }

    @Test
    public void senderRetriesUpToTheAttemptLimitThenThrowsTheReplayedException() throws Exception {
        // ProbeRequest(limit - 1) fails limit - 1 times and succeeds on the last allowed attempt,
        // so calls equals limit; ProbeRequest(limit) fails every attempt and the sender rethrows
        // the root cause. With a limit of 3, both sends make 3 calls.
        int limit = ClientRetryConstants.COMMAND_ATTEMPT_LIMIT;
        ServiceRequestSender sender = new ServiceRequestSender();
        assertEquals(Status.OK, sender.send(messages, JmsAgent.endpoint("agent-1"), new ProbeRequest(limit - 1)).getStatus());
        assertEquals(limit, probe.calls.getAndSet(0));
        try {
            sender.send(messages, JmsAgent.endpoint("agent-1"), new ProbeRequest(limit));
            fail();
        } catch (InternalServiceException e) {
            assertEquals("java.io.IOException: root", e.getMessage());
        }
        assertEquals(limit, probe.calls.get());
    }

    @Test
    public void unservedEndpointTimesOutAndNoReplySendCarriesNoReplyTo() throws Exception {
        // The request's timeout is 100; the loop sends once with an explicit wait of 100 and once
        // without one, and both must time out because nothing serves "nobody".
        ProbeRequest request = new ProbeRequest(0);
        request.setTimeout(100);
        for (long wait : new long[] {100, 0}) {
            try {
                if (wait > 0) {
                    messages.send(request, JmsAgent.endpoint("nobody"), wait);
                } else {
                    messages.send(request, JmsAgent.endpoint("nobody"));
                }
                fail();
            } catch (ReplyTimeoutException expected) {
            }
        }
        // All three messages stay queued in send order: the two timed sends carry a reply-to, and
        // the no-reply send carries none.
        messages.sendWithNoReply(request, JmsAgent.endpoint("nobody"));
        MessageConsumer consumer = connection.createSession(false, Session.AUTO_ACKNOWLEDGE)
                .createConsumer(requests, "endpointId = 'nobody'");
        assertNotNull(consumer.receive(5000).getJMSReplyTo());
        assertNotNull(consumer.receive(5000).getJMSReplyTo());
        Message noReply = consumer.receive(5000);
        assertNull(noReply.getJMSReplyTo());
        assertTrue(((ObjectMessage) noReply).getObject() instanceof ProbeRequest);
        // The Probe was never called, because no server took the "nobody" messages.
        assertEquals(0, probe.calls.get());
    }

    @Test
    public void stopEndsBothThreadsAndWaitsForTheExecutorAndCountsDownOnce() throws Exception {
        // Waits until SlowRequest's execute has started, so stop() lands while a request is still
        // running.
        messages.sendWithNoReply(new SlowRequest(), JmsAgent.endpoint("agent-1"));
        while (probe.calls.get() == 0) {
            Thread.sleep(10);
        }
        // After stop, the shutdown latch must fall within 5 seconds from a server thread, the
        // executor must already be terminated, each server thread must end, and countDown must run
        // exactly once.
        agent.server.stop();
        assertTrue(shutdown.await(5, TimeUnit.SECONDS));
        assertTrue(lastThread.startsWith("JmsDevilfishServer-"));
        assertTrue(executor.isTerminated());
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().startsWith("JmsDevilfishServer-")) {
                thread.join(5000);
                assertFalse(thread.isAlive());
            }
        }
        assertEquals(1, downs.get());
    }

    @Test
    public void devilfishTaskGivesTheReplyOrAnExceptionReplyWithTheRootCause() {
        // The task is called directly with no JMS. With failures = 1 the first call throws and
        // yields an ExceptionReply holding the root cause, and the second call on the same task
        // (count 2) replies OK.
        DevilfishTask task = new DevilfishTask();
        task.setService(probe);
        task.setRequest(new ProbeRequest(1));
        ExceptionReply failed = (ExceptionReply) task.call().getReply();
        assertEquals("java.io.IOException: root", failed.getException().getMessage());
        assertEquals(Status.OK, task.call().getReply().getStatus());
    }
}
