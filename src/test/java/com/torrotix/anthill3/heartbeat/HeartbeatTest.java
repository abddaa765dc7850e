/*
 * Tests agent and server heartbeat services that talk through queues on an embedded JMS broker.
 * The server must hear agent heartbeats and answer them. An agent reports an established
 * connection once, and a broken one once after replies stop. Stop must end each service's threads
 * and count the caller's latch down exactly once. Wrong settings and calls in the wrong state must
 * fail with IllegalStateException. Services made through the helpers are collected so tearDown can
 * stop them before it closes the connection and the broker.
 */
package com.torrotix.anthill3.heartbeat;

import static org.junit.Assert.*;

import com.torrotix.anthill3.heartbeat.agent.AgentHeartbeatService;
import com.torrotix.anthill3.heartbeat.agent.ConnectionEvent;
import com.torrotix.anthill3.heartbeat.agent.ConnectionListener;
import com.torrotix.anthill3.heartbeat.server.HeartbeatEvent;
import com.torrotix.anthill3.heartbeat.server.ServerHeartbeatService;
import com.torrotix.devilfish.client.ServiceEndpoint;
import com.torrotix.testsupport.EmbeddedBroker;
import com.torrotix.testsupport.ReadProbe;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.jms.Connection;
import javax.jms.Session;

import org.apache.activemq.broker.BrokerService;
import org.apache.activemq.command.ActiveMQQueue;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class HeartbeatTest {
    /**
     * Agent send interval in milliseconds; together with MISS_COUNT it sets the waits below, e.g.
     * the break timeout 2 * 3 * 50 = 300 ms.
     */
    private static final long INTERVAL = 50;
    private static final int MISS_COUNT = 3;

    private static int brokers;
    /**
     * JUnit makes a new instance per test method, so the static counter gives each test a broker
     * name (hb0, hb1, ...) that no earlier test in this JVM used.
     */
    private String name = "hb" + brokers++;
    private BrokerService broker;
    private Connection connection;
    private final List<ExecutorService> executors = new ArrayList<>();
    private final List<Object> services = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        broker = EmbeddedBroker.start(name);
        connection = EmbeddedBroker.connect(name);
    }

    @After
    public void tearDown() throws Exception {
        // Stopping a service that was never started throws "Not started" (checked below), so a
        // RuntimeException is swallowed and cleanup goes on with the rest.
        for (Object s : services) {
            try {
                if (s instanceof AgentHeartbeatService) {
                    ((AgentHeartbeatService) s).stop();
                } else {
                    ((ServerHeartbeatService) s).stop();
                }
            } catch (RuntimeException notStartedOrFailedStart) {
            }
        }
        // Every name starts with the empty prefix, so this waits up to 5 s for each heartbeat
        // thread to end before the connection and broker go away.
        for (Thread t : threads("")) {
            t.join(5000);
        }
        for (ExecutorService e : executors) {
            e.shutdownNow();
        }
        // The connection is closed before the broker stops, and the broker is awaited so the next
        // test can start a fresh one.
        connection.close();
        broker.stop();
        broker.waitUntilStopped();
    }

    private ExecutorService executor() {
        ExecutorService e = Executors.newSingleThreadExecutor();
        executors.add(e);
        return e;
    }

    /**
     * The server reads heartbeats from queue dest and dispatches events on the executor it is
     * given, which lets a test check that stop shuts that executor down; replies go out on a fresh
     * executor.
     */
    private ServerHeartbeatService server(String dest, CountDownLatch latch, ExecutorService dispatch) {
        ServerHeartbeatService s = new ServerHeartbeatService();
        s.setConnection(connection);
        s.setSource(new ActiveMQQueue(dest));
        s.setDispatchExecutor(dispatch);
        s.setReplyExecutor(executor());
        s.setShutdownLatch(latch);
        services.add(s);
        return s;
    }

    /**
     * The heartbeat's name, version, host, startup time 1234 and upgrade version 7 are what the
     * first test expects the server to report. Every agent sends to dest every INTERVAL ms after a
     * 10 ms delay, and all of them share the reply queue "hb.reply".
     */
    private AgentHeartbeatService agent(String id, String dest, CountDownLatch latch) {
        ServiceEndpoint endpoint = new ServiceEndpoint();
        endpoint.setEndpointId(id);
        Heartbeat hb = new Heartbeat(endpoint, "agent-" + id, "3.1", "host-" + id, 1234L);
        hb.setUpgradeVersion(7);
        AgentHeartbeatService a = new AgentHeartbeatService();
        a.setConnection(connection);
        a.setHeartbeat(hb);
        a.setDestination(new ActiveMQQueue(dest));
        a.setReplyTo(new ActiveMQQueue("hb.reply"));
        a.setEndpointId(id);
        a.setSendInterval(INTERVAL);
        a.setInitialSendDelay(10);
        a.setMissCount(MISS_COUNT);
        a.setShutdownLatch(latch);
        services.add(a);
        return a;
    }

    /** Records "+" (established) or "-" (broken), then the event's isConnected() and whether its source is the agent. */
    private static BlockingQueue<String> events(AgentHeartbeatService agent) {
        BlockingQueue<String> q = new LinkedBlockingQueue<>();
        agent.addListener(new ConnectionListener() {
            public void connectionEstablished(ConnectionEvent e) {
                // For example "+truetrue" means established, isConnected() true and the agent as
                // source, and "-falsetrue" means broken and no longer connected.
                q.add("+" + e.isConnected() + (e.getSource() == agent));
            }

            public void connectionBroken(ConnectionEvent e) {
                q.add("-" + e.isConnected() + (e.getSource() == agent));
            }
        });
        return q;
    }

    @Test
    public void serverHearsAgentHeartbeatsAndReplies() throws Exception {
        BlockingQueue<HeartbeatEvent> heard = new LinkedBlockingQueue<>();
        ServerHeartbeatService server = server("hb.in", new CountDownLatch(1), executor());
        server.addListener(heard::add);
        server.start();
        // a payload of another class is refused unread, and the server goes on
        Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
        // ReadProbe counts how often it is deserialized, and READS staying 0 at the end shows that
        // the server refused this message without reading its object.
        session.createProducer(new ActiveMQQueue("hb.in")).send(session.createObjectMessage(new ReadProbe()));
        session.close();
        AgentHeartbeatService agent = agent("a1", "hb.in", new CountDownLatch(1));
        BlockingQueue<String> conn = events(agent);
        agent.start();

        HeartbeatEvent e = heard.poll(5, TimeUnit.SECONDS);
        assertNotNull(e);
        assertSame(server, e.getSource());
        assertEquals("agent-a1", e.getName());
        assertEquals("host-a1", e.getHostname());
        assertEquals("3.1", e.getVersion());
        assertEquals("a1", e.getEndpoint().getEndpointId());
        assertEquals(7, e.getUpgradeVersion());
        assertEquals(1234L, e.getAgentStartupTime());
        // A second heartbeat shows that the agent keeps sending after the first.
        assertNotNull(heard.poll(5, TimeUnit.SECONDS));
        assertEquals("+truetrue", conn.poll(5, TimeUnit.SECONDS));
        assertTrue(agent.isConnected());
        assertEquals(0, ReadProbe.READS.get());
    }

    @Test
    public void agentsOnOneReplyQueueGetOnlyTheirOwnReplies() throws Exception {
        ServerHeartbeatService s1 = server("hb.in1", new CountDownLatch(1), executor());
        ServerHeartbeatService s2 = server("hb.in2", new CountDownLatch(1), executor());
        s1.start();
        s2.start();
        AgentHeartbeatService a = agent("a", "hb.in1", new CountDownLatch(1));
        AgentHeartbeatService b = agent("b", "hb.in2", new CountDownLatch(1));
        BlockingQueue<String> ea = events(a);
        BlockingQueue<String> eb = events(b);
        a.start();
        b.start();
        assertEquals("+truetrue", ea.poll(5, TimeUnit.SECONDS));
        assertEquals("+truetrue", eb.poll(5, TimeUnit.SECONDS));

        // b's server stops: b must time out although a's replies still arrive on the same queue
        s2.stop();
        assertEquals("-falsetrue", eb.poll(5, TimeUnit.SECONDS));
        assertTrue(a.isConnected());
        // Waits 4 * 3 * 50 = 600 ms, well beyond the 300 ms break timeout, and a must still report
        // nothing because its own replies keep arriving.
        assertNull(ea.poll(4 * MISS_COUNT * INTERVAL, TimeUnit.MILLISECONDS));
    }

    @Test
    public void connectionBrokenAfterMissedRepliesOnlyChangesReported() throws Exception {
        BlockingQueue<HeartbeatEvent> heard = new LinkedBlockingQueue<>();
        ServerHeartbeatService server = server("hb.in", new CountDownLatch(1), executor());
        server.addListener(heard::add);
        server.start();
        AgentHeartbeatService agent = agent("a1", "hb.in", new CountDownLatch(1));
        BlockingQueue<String> conn = events(agent);
        agent.start();
        // The following 300 ms poll spans about six send intervals, so several replies arrive but
        // must not raise another established event.
        assertEquals("+truetrue", conn.poll(5, TimeUnit.SECONDS));
        // many more replies, no more events
        assertNull(conn.poll(6 * INTERVAL, TimeUnit.MILLISECONDS));

        server.stop();
        assertEquals("-falsetrue", conn.poll(5, TimeUnit.SECONDS));
        long broken = System.currentTimeMillis();
        HeartbeatEvent last = null;
        // Drains everything the server heard, leaving last as the final heartbeat received before
        // the break.
        for (HeartbeatEvent e; (e = heard.poll()) != null; ) {
            last = e;
        }
        long timeout = 2 * MISS_COUNT * INTERVAL;
        // The break may come no sooner than the 300 ms timeout after the last heartbeat, with 20
        // ms slack for timing. For example, a last heartbeat at t = 1000 needs broken >= 1280.
        assertTrue(broken - last.getTimeReceived() >= timeout - 20);
        assertFalse(agent.isConnected());
        // further timeouts report nothing
        assertNull(conn.poll(2 * timeout, TimeUnit.MILLISECONDS));
    }

    private static List<Thread> threads(String prefix) {
        List<Thread> result = new ArrayList<>();
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            // Only threads named AgentHeartbeatService-... or ServerHeartbeatService-... are
            // counted, so executor pool threads do not match.
            if (t.getName().matches("(Agent|Server)HeartbeatService-.*") && t.getName().startsWith(prefix)) {
                result.add(t);
            }
        }
        return result;
    }

    /**
     * Waits up to 5 s for a latch made with a count of 2 to drop below 2, then joins each thread.
     * The count must end at exactly 1: a service that counted down twice would leave 0.
     */
    private static void assertStopsOnce(CountDownLatch latch, List<Thread> threads) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (latch.getCount() > 1 && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        for (Thread t : threads) {
            t.join(5000);
            assertFalse(t.getName(), t.isAlive());
        }
        assertEquals(1, latch.getCount());
    }

    @Test
    public void stopEndsThreadsAndCountsCallersLatchOnce() throws Exception {
        CountDownLatch serverLatch = new CountDownLatch(2);
        ExecutorService dispatch = executor();
        ServerHeartbeatService server = server("hb.in", serverLatch, dispatch);
        server.start();
        CountDownLatch agentLatch = new CountDownLatch(2);
        AgentHeartbeatService agent = agent("a1", "hb.in", agentLatch);
        BlockingQueue<String> conn = events(agent);
        agent.start();
        assertEquals("+truetrue", conn.poll(5, TimeUnit.SECONDS));
        List<Thread> agentThreads = threads("AgentHeartbeatService-");
        List<Thread> serverThreads = threads("ServerHeartbeatService-");
        // A running agent is expected to own two named threads and a server one.
        assertEquals(2, agentThreads.size());
        assertEquals(1, serverThreads.size());

        agent.stop();
        assertStopsOnce(agentLatch, agentThreads);
        server.stop();
        assertStopsOnce(serverLatch, serverThreads);
        // The server's stop must also shut down the dispatch executor the test handed it.
        assertTrue(dispatch.isShutdown());
    }

    /**
     * The run must throw IllegalStateException with exactly this message; any other outcome fails
     * the test.
     */
    private static void assertFails(String message, Runnable r) {
        try {
            r.run();
            fail("expected: " + message);
        } catch (IllegalStateException e) {
            assertEquals(message, e.getMessage());
        }
    }

    @Test
    public void settersAfterStartAndMissingSettingsFail() throws Exception {
        AgentHeartbeatService noHeartbeat = agent("a1", "hb.in", new CountDownLatch(1));
        noHeartbeat.setHeartbeat(null);
        // Each missing or invalid setting must fail at start with its own message; a zero initial
        // send delay is reported as "initialSendInterval not valid".
        assertFails("heartbeat is not set", () -> start(noHeartbeat));
        AgentHeartbeatService noDelay = agent("a2", "hb.in", new CountDownLatch(1));
        noDelay.setInitialSendDelay(0);
        assertFails("initialSendInterval not valid", () -> start(noDelay));
        ServerHeartbeatService noReply = server("hb.in", new CountDownLatch(1), executor());
        noReply.setReplyExecutor(null);
        assertFails("replyExecutor is not set", () -> start(noReply));

        ServerHeartbeatService server = server("hb.in", new CountDownLatch(1), executor());
        AgentHeartbeatService agent = agent("a3", "hb.in", new CountDownLatch(1));
        BlockingQueue<String> conn = events(agent);
        assertFails("Not started", agent::stop);
        assertFails("Not started", server::stop);
        server.start();
        agent.start();
        // running (a stop within a JMS call of a thread would break the shared connection)
        assertEquals("+truetrue", conn.poll(5, TimeUnit.SECONDS));
        // Once running, setters and a second start must fail with "Already started".
        assertFails("Already started", () -> agent.setSendInterval(1));
        assertFails("Already started", () -> start(agent));
        assertFails("Already started", () -> server.setSource(null));
        assertFails("Already started", () -> start(server));
    }

    /**
     * Wraps JMSException in an AssertionError so that start fits in a Runnable lambda for
     * assertFails.
     */
    private static void start(Object service) {
        try {
            if (service instanceof AgentHeartbeatService) {
                ((AgentHeartbeatService) service).start();
            } else {
                ((ServerHeartbeatService) service).start();
            }
        } catch (javax.jms.JMSException e) {
            throw new AssertionError(e);
        }
    }
}
