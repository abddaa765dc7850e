/*
 * Drives CommandService through TestCommand modes: "ok" succeeds, "throw" and "exit" fail, and
 * "wait" blocks until aborted. Each run first gets a receipt naming its output and log files under
 * a temporary base directory, then executeAndWait runs it and stores a CommandInfo that can be
 * read back by handle. Completion waiters must be prepared before they can see NOT_COMPLETE or
 * COMPLETE. The tests also cover log uploads to a local HTTP server with a redirect, a finished
 * event on an embedded JMS topic, the SSH thread's command replacement, and getFile resolving
 * paths through a bound var service.
 */
package com.torrotix.devilfish.services.command;

import static com.torrotix.devilfish.services.command.CompletionStatus.*;
import static org.junit.Assert.*;

import com.torrotix.command.Command;
import com.torrotix.command.CommandException;
import com.torrotix.command.shell.ShellExitCodeException;
import com.torrotix.commons.logfile.LogFileFactory;
import com.torrotix.commons.util.LogPathHelper;
import com.torrotix.devilfish.common.Handle;
import com.torrotix.devilfish.server.ServiceRegistry;
import com.torrotix.devilfish.services.command.ssh.SshCommandExecutionThread;
import com.torrotix.devilfish.services.command.ssh.SshCommandService;
import com.torrotix.testsupport.EmbeddedBroker;
import com.torrotix.testsupport.TestCommand;
import com.torrotix.testsupport.VarServices;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.jms.Connection;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.apache.activemq.broker.BrokerService;
import org.apache.http.impl.client.DefaultHttpClient;
import org.codehaus.jettison.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CommandServiceTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Runs the background waiters and the aborted run; shutdownNow in tearDown stops any left
     * running.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();
    /**
     * Passed to the service and used for the log uploads; its connection manager is shut down
     * after each test.
     */
    private final DefaultHttpClient http = new DefaultHttpClient();
    private CommandService service = new CommandService(http);

    @Before
    public void setUp() {
        // Points the log base directory at the temporary root, so each receipt's files land there;
        // it is cleared again in tearDown.
        System.setProperty(LogPathHelper.BASE_DIR_PROPERTY, tmp.getRoot().getPath());
    }

    @After
    public void tearDown() {
        executor.shutdownNow();
        http.getConnectionManager().shutdown();
        System.clearProperty(LogPathHelper.BASE_DIR_PROPERTY);
    }

    /**
     * Builds the CommandInfo from the receipt's handle and blocks in executeAndWait, so the
     * returned info already holds the result.
     */
    private CommandInfo run(CommandRequest request) throws IOException {
        CommandReceipt receipt = service.getReceiptForRequest(request);
        CommandInfo info = new CommandInfo(receipt.getHandle(), request);
        info.setReceipt(receipt);
        service.executeAndWait(info);
        return info;
    }

    private static String read(File file) throws IOException {
        // ISO-8859-1 turns each byte into one char, so file contents compare byte for byte.
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
    }

    @Test
    public void receiptNamesTheFilesItCreates() throws Exception {
        CommandReceipt receipt = service.getReceiptForRequest(new CommandRequest(new TestCommand("ok")));
        // Each named file already exists, and its grandparent is the temporary root, so each
        // command gets its own directory one level below the root.
        for (File file : new File[] {receipt.getStdOutFile(), receipt.getStdErrFile(), receipt.getLogFile()}) {
            assertTrue(file + " made", file.isFile());
            assertEquals(tmp.getRoot().getCanonicalFile(), file.getParentFile().getParentFile());
        }
        CommandRequest combined = new CommandRequest(new TestCommand("ok"));
        combined.setCombineStdOutAndErr(true);
        receipt = service.getReceiptForRequest(combined);
        // With stdout and stderr combined there is no stderr file, and the command's directory
        // holds only two entries.
        assertNull(receipt.getStdErrFile());
        assertEquals(2, receipt.getLogFile().getParentFile().list().length);
    }

    @Test
    public void executeAndWaitRunsWritesAndPersistsTheResult() throws Exception {
        CommandRequest request = new CommandRequest(new TestCommand("ok"));
        CommandReceipt receipt = service.getReceiptForRequest(request);
        Handle handle = receipt.getHandle();
        // Prepared before the waiter starts; an unprepared handle makes awaitCommandCompletion
        // return UNKNOWN, as the next test shows.
        service.prepareForCommandCompletion(handle);
        Future<CompletionStatus> waiter = executor.submit(() -> service.awaitCommandCompletion(handle, 10000));
        CommandInfo info = new CommandInfo(handle, request);
        info.setReceipt(receipt);
        service.executeAndWait(info);
        assertEquals(COMPLETE, waiter.get(10, TimeUnit.SECONDS));

        CommandResult result = info.getResult();
        assertNull(result.getException());
        assertEquals("value ok", result.getValue());
        assertEquals(0, result.getExitCode());
        assertEquals("out ok\n", read(result.getStdOutFile()));
        assertEquals("err ok\n", read(result.getStdErrFile()));
        // The zipped log, read back through LogFileFactory, holds both the stdout and the stderr
        // text.
        String zipped = LogFileFactory.getInstance(result.getZippedLogFile()).getLines(0, 10);
        assertTrue(zipped, zipped.contains("out ok\n") && zipped.contains("err ok\n"));
        assertTrue(read(receipt.getLogFile()).contains("logged ok"));

        // Reads the persisted CommandInfo by handle, which must match the in-memory result and
        // carry an end time.
        CommandInfo stored = service.getSerializedCommandInfoForHandle(handle);
        assertEquals("value ok", stored.getResult().getValue());
        assertEquals(result.getZippedLogFile(), stored.getResult().getZippedLogFile());
        assertNotNull(stored.getEndTime());

        // a file's lock stays the same while it is held, through garbage collection
        Object lock = service.getLockForFile(result.getStdOutFile());
        // A separate File with the same path gets the same lock after a collection, so locks
        // follow the path rather than the File object, and they last while one is referenced.
        System.gc();
        assertSame(lock, service.getLockForFile(new File(result.getStdOutFile().getPath())));
    }

    @Test
    public void waitsSeeHowTheirCommandEnded() throws Exception {
        // Handle 1 has never been prepared, so the wait gives UNKNOWN; once prepared, a 10 ms wait
        // gives NOT_COMPLETE, and cancelCommandCompletion wakes the long waiter with COMPLETE.
        Handle handle = new Handle(1, "Command");
        assertEquals(UNKNOWN, service.awaitCommandCompletion(handle, 10));
        service.prepareForCommandCompletion(handle);
        assertEquals(NOT_COMPLETE, service.awaitCommandCompletion(handle, 10));
        Future<CompletionStatus> waiter = executor.submit(() -> service.awaitCommandCompletion(handle, 10000));
        service.cancelCommandCompletion(handle);
        assertEquals(COMPLETE, waiter.get(10, TimeUnit.SECONDS));
    }

    @Test
    public void failedThrownAndAbortedCommandsEndWithAnException() throws Exception {
        // The thrown exception reaches the result with the message "[class name] message".
        assertEquals("[java.lang.IllegalStateException] boom",
                run(new CommandRequest(new TestCommand("throw"))).getResult().getException().getMessage());

        // A non-zero exit becomes a ShellExitCodeException, and exit code 3 is kept in the
        // persisted result.
        CommandInfo exited = run(new CommandRequest(new TestCommand("exit")));
        assertTrue(exited.getResult().getException() instanceof ShellExitCodeException);
        assertEquals(3, service.getSerializedCommandInfoForHandle(exited.getHandle()).getResult().getExitCode());

        // TestCommand.started is static, so it gets a fresh latch; the test waits on it so that
        // abort reaches a command that is already running.
        TestCommand.started = new CountDownLatch(1);
        CommandRequest request = new CommandRequest(new TestCommand("wait"));
        Future<CommandInfo> running = executor.submit(() -> run(request));
        assertTrue(TestCommand.started.await(10, TimeUnit.SECONDS));
        service.abort(request);
        Throwable aborted = running.get(5, TimeUnit.SECONDS).getResult().getException();
        // Exactly CommandException, not a subclass, with the abort message.
        assertEquals(CommandException.class, aborted.getClass());
        assertEquals("Command was aborted", aborted.getMessage());
    }

    @Test
    public void logFilesArePostedFollowingARedirect() throws Exception {
        List<String> posts = Collections.synchronizedList(new ArrayList<String>());
        // Port 0 takes any free loopback port; the handler records "path token body" for each
        // request it gets.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            posts.add(path + " " + exchange.getRequestHeaders().getFirst("X-Token") + " "
                    + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1));
            if (path.equals("/moved")) {
                String host = exchange.getRequestHeaders().getFirst("Host");
                exchange.getResponseHeaders().add("Location", "http://" + host + "/logs");
            }
            // /moved answers 307 with a Location of /logs on the same Host, /logs answers 200, and
            // any other path answers 403.
            exchange.sendResponseHeaders(path.equals("/moved") ? 307 : path.equals("/logs") ? 200 : 403, -1);
            exchange.close();
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            // The /moved run posts twice (to /moved, then to /logs after the redirect) and
            // /refused posts once, giving 3 posts; neither run fails, even on the 403.
            for (String path : new String[] {"/moved", "/refused"}) {
                TestCommand command = new TestCommand("ok");
                command.setLogSubmissionUrl(new URL(base + path));
                command.setAuthTokenHeaderName("X-Token");
                command.setAuthToken("secret");
                assertNull(run(new CommandRequest(command)).getResult().getException());
            }
            assertEquals(3, posts.size());
            // The second post is the redirected one: it keeps the token and carries output.txt.gz
            // and log.txt, but no .lines file.
            String post = posts.get(1);
            assertTrue(post, post.startsWith("/logs secret "));
            assertTrue(post, post.contains("filename=\"output.txt.gz\"") && post.contains("filename=\"log.txt\""));
            assertFalse(post, post.contains(".lines"));
            assertTrue(posts.get(2).startsWith("/refused secret "));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void finishedEventReachesTheReturnTopic() throws Exception {
        // The "commandEvents" broker is started here, and the return URL's create=false uses it;
        // the topic consumer exists before the run, so it can receive the message.
        BrokerService broker = EmbeddedBroker.start("commandEvents");
        Connection connection = EmbeddedBroker.connect("commandEvents");
        try {
            Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
            javax.jms.MessageConsumer consumer = session.createConsumer(session.createTopic("finished"));
            CommandRequest request = new CommandRequest(new TestCommand("ok"));
            request.setReturnEvent(true);
            request.setReturnJmsUrl("vm://commandEvents?create=false");
            request.setReturnJmsTopic("finished");
            assertNull(run(request).getResult().getException());
            TextMessage message = (TextMessage) consumer.receive(10000);
            // The event is JSON text whose commandResult field includes the command's value.
            assertTrue(new JSONObject(message.getText()).getString("commandResult").contains("value ok"));
        } finally {
            connection.close();
            broker.stop();
        }
    }

    @Test
    public void sshThreadRunsTheReplacedCommand() throws Exception {
        // The service is swapped for an SshCommandService whose thread replaces each command: "ok"
        // runs as "replaced", and "bad" throws a CommandException whose message becomes the
        // result's exception.
        service = new SshCommandService() {
            @Override
            protected CommandExecutionThread newCommandExecutionThread(String name, String ndc, CommandInfo info) {
                return new SshCommandExecutionThread(name, ndc, info) {
                    @Override
                    protected Command replaceCommand(Command command) throws CommandException {
                        if (((TestCommand) command).mode.equals("bad")) {
                            throw new CommandException("no substitute");
                        }
                        return new TestCommand("replaced");
                    }
                };
            }
        };
        assertEquals("value replaced", run(new CommandRequest(new TestCommand("ok"))).getResult().getValue());
        assertEquals("no substitute",
                run(new CommandRequest(new TestCommand("bad"))).getResult().getException().getMessage());
    }

    @Test
    public void getFileOpensThePathResolvedByTheVarService() throws Exception {
        // data.txt sits at the temporary root, and the var service bound through the registry
        // resolves VarServices.ROOT + "/data.txt" to it; the registry is unbound in finally.
        Files.write(tmp.newFile("data.txt").toPath(), "hello".getBytes(StandardCharsets.ISO_8859_1));
        ServiceRegistry registry = new ServiceRegistry();
        registry.addService(VarServices.rootedAt(tmp.getRoot()));
        ServiceRegistry.bindInstance(registry);
        try (InputStream in = service.getFile(new File(VarServices.ROOT + "/data.txt"))) {
            assertEquals("hello", new String(in.readAllBytes(), StandardCharsets.ISO_8859_1));
        } finally {
            ServiceRegistry.bindInstance(null);
        }
    }
}
