package com.torrotix.devilfish.services.command.jms;

import static org.junit.Assert.*;

import com.torrotix.commons.util.LogPathHelper;
import com.torrotix.devilfish.client.ServiceEndpoint;
import com.torrotix.devilfish.common.Handle;
import com.torrotix.devilfish.server.ServiceRegistry;
import com.torrotix.devilfish.server.jms.JmsDevilfishServer;
import com.torrotix.devilfish.server.jms.JmsUtils;
import com.torrotix.devilfish.services.command.CommandInfo;
import com.torrotix.devilfish.services.command.CommandReceipt;
import com.torrotix.devilfish.services.command.CommandRequest;
import com.torrotix.devilfish.services.command.CommandService;
import com.torrotix.devilfish.services.command.CommandServiceClient;
import com.torrotix.devilfish.services.jms.MessageService;
import com.torrotix.testsupport.EmbeddedBroker;
import com.torrotix.testsupport.TestCommand;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.jms.Connection;
import javax.jms.Queue;
import javax.jms.Session;

import org.apache.activemq.broker.BrokerService;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.Timeout;

public class JmsCommandServiceTest {
    @Rule
    public Timeout timeout = Timeout.seconds(30);
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final CountDownLatch shutdown = new CountDownLatch(1);
    private BrokerService broker;
    private Connection connection;
    private JmsDevilfishServer server;
    private MessageService messages;
    private CommandServiceClient client;

    @Before
    public void setUp() throws Exception {
        System.setProperty(LogPathHelper.BASE_DIR_PROPERTY, tmp.getRoot().getPath());
        broker = EmbeddedBroker.start("commandJms");
        connection = EmbeddedBroker.connect("commandJms");
        Queue requests = connection.createSession(false, Session.AUTO_ACKNOWLEDGE).createQueue("devilfish.requests");
        ServiceRegistry registry = new ServiceRegistry();
        registry.addService(new CommandService());
        server = new JmsDevilfishServer(shutdown, connection, executor, registry, requests, "agent-1");
        server.start();
        messages = new MessageService(connection, requests);
        client = new JmsCommandServiceClientFactory(messages, 2000, 3).newCommandServiceClient(endpoint("agent-1"));
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        shutdown.await(5, TimeUnit.SECONDS);
        JmsUtils.close(connection);
        JmsUtils.stop(broker);
        System.clearProperty(LogPathHelper.BASE_DIR_PROPERTY);
    }

    private static ServiceEndpoint endpoint(String id) {
        ServiceEndpoint endpoint = new ServiceEndpoint();
        endpoint.setEndpointId(id);
        return endpoint;
    }

    @Test
    public void executeReturnsWhileTheCommandRunsAndAbortStopsIt() throws Exception {
        TestCommand.started = new CountDownLatch(1);
        CommandRequest request = new CommandRequest(new TestCommand("wait"));
        CommandReceipt receipt = client.execute(request);
        assertTrue(receipt.getStdOutFile().isFile());
        assertTrue(TestCommand.started.await(5, TimeUnit.SECONDS));
        client.abort(request);
        CommandInfo info = client.recoverExecution(receipt);
        assertEquals(receipt.getHandle(), info.getHandle());
        assertEquals("Command was aborted", info.getResult().getException().getMessage());
    }

    @Test
    public void executeAndWaitGivesTheReceiptFirstThenTheResultAndLogLines() throws Exception {
        List<CommandReceipt> receipts = new ArrayList<CommandReceipt>();
        CommandInfo info = client.executeAndWait(new CommandRequest(new TestCommand("ok")), receipts::add);
        assertEquals("value ok", info.getResult().getValue());
        CommandReceipt receipt = receipts.get(0);
        assertEquals(info.getHandle(), receipt.getHandle());

        File zipped = new File("output.txt.gz");
        assertEquals(2, client.getILogFileLineCount(receipt, zipped));
        assertEquals("err ok\n", client.getILogFileLines(receipt, zipped, 1, 5));
        assertEquals("out ok\n", client.getILogFileLines(receipt, receipt.getStdOutFile(), 0, 1));
    }

    @Test
    public void missingResultsAndUnansweredResultRequestsFail() throws Exception {
        CommandReceipt unknown = new CommandReceipt(new Handle(42, "Command"));
        try {
            client.recoverExecution(unknown);
            fail();
        } catch (NoCommandResultException expected) {
        }
        try {
            new JmsCommandServiceClientFactory(messages, 100, 2).newCommandServiceClient(endpoint("nobody"))
                    .recoverExecution(unknown);
            fail();
        } catch (GetResultReplyTimeoutException e) {
            assertEquals(2, e.getTries());
            assertEquals(100, e.getTimeout());
        }
    }
}
