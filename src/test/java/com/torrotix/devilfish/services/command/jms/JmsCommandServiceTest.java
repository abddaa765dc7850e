/*
 * Exercises the command service over JMS. setUp registers a CommandService in a registry, serves
 * it through a JmsAgent and builds a client bound to the endpoint "agent-1" through the agent's
 * MessageService. Each test drives that client and checks what comes back over messaging: a
 * receipt returned while the command still runs, a result recovered after abort, results and log
 * lines from executeAndWait, and the two ways recoverExecution fails. The base log directory
 * property is pointed at a per-test temporary folder before the service is built and cleared
 * afterwards, so log files land there.
 */
package com.torrotix.devilfish.services.command.jms;

import static org.junit.Assert.*;

import com.torrotix.commons.util.LogPathHelper;
import com.torrotix.devilfish.common.Handle;
import com.torrotix.devilfish.server.ServiceRegistry;
import com.torrotix.devilfish.services.command.CommandInfo;
import com.torrotix.devilfish.services.command.CommandReceipt;
import com.torrotix.devilfish.services.command.CommandRequest;
import com.torrotix.devilfish.services.command.CommandService;
import com.torrotix.devilfish.services.command.CommandServiceClient;
import com.torrotix.devilfish.services.jms.MessageService;
import com.torrotix.testsupport.JmsAgent;
import com.torrotix.testsupport.TestCommand;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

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

    private JmsAgent agent;
    private MessageService messages;
    private CommandServiceClient client;

    @Before
    public void setUp() throws Exception {
        // Set before the agent and service are made, so log paths resolve under the temporary
        // folder.
        System.setProperty(LogPathHelper.BASE_DIR_PROPERTY, tmp.getRoot().getPath());
        ServiceRegistry registry = new ServiceRegistry();
        registry.addService(new CommandService());
        agent = new JmsAgent("commandJms", registry);
        messages = agent.messages;
        // The last two factory arguments are the reply timeout and the try count, as the third
        // test's exception checks show for the values 100 and 2.
        client = new JmsCommandServiceClientFactory(messages, 2000, 3).newCommandServiceClient(JmsAgent.endpoint("agent-1"));
    }

    @After
    public void tearDown() throws Exception {
        agent.close();
        System.clearProperty(LogPathHelper.BASE_DIR_PROPERTY);
    }


    @Test
    public void executeReturnsWhileTheCommandRunsAndAbortStopsIt() throws Exception {
        // The static latch tells the test that the command body has begun before it aborts. It is
        // replaced before execute so the wait below sees this run's start and not an earlier
        // test's count.
        TestCommand.started = new CountDownLatch(1);
        CommandRequest request = new CommandRequest(new TestCommand("wait"));
        CommandReceipt receipt = client.execute(request);
        assertTrue(receipt.getStdOutFile().isFile());
        assertTrue(TestCommand.started.await(5, TimeUnit.SECONDS));
        // Abort is sent by request while the result is fetched by receipt, and the handle check
        // below ties both to the same execution.
        client.abort(request);
        CommandInfo info = client.recoverExecution(receipt);
        assertEquals(receipt.getHandle(), info.getHandle());
        assertEquals("Command was aborted", info.getResult().getException().getMessage());
    }

    @Test
    public void executeAndWaitGivesTheReceiptFirstThenTheResultAndLogLines() throws Exception {
        List<CommandReceipt> receipts = new ArrayList<CommandReceipt>();
        // The receipt callback fills the list during the call, so receipts.get(0) exists once
        // executeAndWait returns.
        CommandInfo info = client.executeAndWait(new CommandRequest(new TestCommand("ok")), receipts::add);
        assertEquals("value ok", info.getResult().getValue());
        CommandReceipt receipt = receipts.get(0);
        assertEquals(info.getHandle(), receipt.getHandle());

        File zipped = new File("output.txt.gz");
        // This log holds two lines, so reading from 1 with a limit of 5 gives only the last one.
        // The stdout log read from 0 for 1 gives its single line.
        assertEquals(2, client.getILogFileLineCount(receipt, zipped));
        assertEquals("err ok\n", client.getILogFileLines(receipt, zipped, 1, 5));
        assertEquals("out ok\n", client.getILogFileLines(receipt, receipt.getStdOutFile(), 0, 1));
    }

    @Test
    public void missingResultsAndUnansweredResultRequestsFail() throws Exception {
        // A handle number no command has used, so the live endpoint answers with no result instead
        // of timing out.
        CommandReceipt unknown = new CommandReceipt(new Handle(42, "Command"));
        try {
            client.recoverExecution(unknown);
            fail();
        } catch (NoCommandResultException expected) {
        }
        try {
            // No agent listens on this endpoint, so every request goes unanswered. With a timeout
            // of 100 and 2 tries, the call fails after both tries.
            new JmsCommandServiceClientFactory(messages, 100, 2).newCommandServiceClient(JmsAgent.endpoint("nobody"))
                    .recoverExecution(unknown);
            fail();
        } catch (GetResultReplyTimeoutException e) {
            assertEquals(2, e.getTries());
            assertEquals(100, e.getTimeout());
        }
    }
}
