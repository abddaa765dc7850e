/*
 * Runs SshEnvironmentService against an embedded SSH server on the loopback address that accepts
 * one user by password or by a written key file. The server runs each received command as a local
 * process, so the remote environment matches this JVM's and PATH can be compared directly. The
 * replacement field swaps the command the server runs, which lets a test force a failing exit. The
 * last test binds a registry holding the environment service so the SSH variable service lists the
 * remote environment under env/ names.
 */
package com.torrotix.devilfish.services.environment.ssh;

import static org.junit.Assert.*;

import com.torrotix.devilfish.server.ServiceRegistry;
import com.torrotix.devilfish.services.var.VarService;
import com.torrotix.devilfish.services.var.ssh.SshVarService;
import com.torrotix.testsupport.EmbeddedSshServer;

import java.io.File;
import java.util.Arrays;
import java.util.Map;

import org.apache.sshd.server.shell.ProcessShellCommandFactory;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.Timeout;

public class SshEnvironmentServiceTest {
    @Rule
    public Timeout timeout = Timeout.seconds(20);

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Shared with the environment services built below; the last test reads the remote environment
     * through it.
     */
    private final VarService vars = new SshVarService(null);
    private EmbeddedSshServer sshd;
    private File keyFile;
    /** When set, the server runs this instead of the command it is sent. */
    private volatile String replacement;

    @Before
    public void startServer() throws Exception {
        keyFile = tmp.newFile("id_rsa");
        // The server accepts the key written to keyFile, so a client built from keyFile in the
        // first test can log in.
        sshd = EmbeddedSshServer.start("user", "secret", EmbeddedSshServer.writeKeyFile(keyFile),
                (channel, command) -> ProcessShellCommandFactory.INSTANCE.createCommand(channel,
                        replacement != null ? replacement : command));
    }

    @After
    public void stopServer() throws Exception {
        sshd.close();
        // Undoes the binding made by the last test so later tests start with no registry bound.
        ServiceRegistry.bindInstance(null);
    }

    private SshEnvironmentService byPassword() {
        return new SshEnvironmentService(vars, "user", "127.0.0.1", sshd.getPort(), "secret");
    }

    @Test
    public void getEnvironmentRunsEnvWithPasswordAndWithKeyFile() {
        String path = System.getenv("PATH");
        assertEquals(path, byPassword().getEnvironment().get("PATH"));
        Map<String, String> env = new SshEnvironmentService(vars, "user", "127.0.0.1", sshd.getPort(),
                keyFile).getEnvironment();
        assertEquals(path, env.get("PATH"));
    }

    @Test
    public void nonZeroExitAndBadSettingsFail() {
        // The command "false" exits with code 1, which the test expects to find in the exception
        // message.
        replacement = "false";
        try {
            byPassword().getEnvironment();
            fail();
        }
        catch (RuntimeException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().contains("Exit code 1"));
        }
        int port = sshd.getPort();
        // Each call has exactly one bad setting: an empty user, a null host, a null password, or a
        // key file that does not exist. Every one must be rejected at construction, before any
        // connection, with a message starting "SSH ".
        Runnable[] refused = {
            () -> new SshEnvironmentService(vars, "", "127.0.0.1", port, "secret"),
            () -> new SshEnvironmentService(vars, "user", null, port, "secret"),
            () -> new SshEnvironmentService(vars, "user", "127.0.0.1", port, (String) null),
            () -> new SshEnvironmentService(vars, "user", "127.0.0.1", port, new File(keyFile + ".no")),
        };
        for (Runnable r : refused) {
            try {
                r.run();
                fail();
            }
            catch (IllegalArgumentException expected) {
                assertTrue(expected.getMessage(), expected.getMessage().startsWith("SSH "));
            }
        }
    }

    @Test
    public void sshVarServiceListsTheRemoteEnvironment() {
        ServiceRegistry registry = new ServiceRegistry();
        registry.addService(byPassword());
        // Binds the registry so the listing below can include the environment service's variables
        // under the env/ prefix.
        ServiceRegistry.bindInstance(registry);
        String path = System.getenv("PATH");
        assertTrue(Arrays.stream(vars.getVarArray())
                .anyMatch(v -> v.getName().equals("env/PATH") && v.getValue().equals(path)));
    }
}
