/*
 * Checks SshPingService against one embedded SSH server shared by all tests. The server is started
 * once with a user, a password and a key file written into a class-level temporary folder, and
 * closed after the last test. A ping must log in with either credential, a wrong password must
 * throw, and bad settings must be refused when the service is constructed.
 */
package com.torrotix.devilfish.services.ping.ssh;

import static org.junit.Assert.*;

import com.torrotix.testsupport.EmbeddedSshServer;

import java.io.File;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SshPingServiceTest {
    @ClassRule
    public static TemporaryFolder temp = new TemporaryFolder();

    private static File keyFile;
    private static EmbeddedSshServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        keyFile = temp.newFile("id_rsa");
        server = EmbeddedSshServer.start("agent", "secret", EmbeddedSshServer.writeKeyFile(keyFile), null);
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.close();
    }

    @Test
    public void logsInWithPasswordOrPrivateKeyFile() {
        // Either form of credential must log in; ping returns normally when the login succeeds.
        new SshPingService("agent", "127.0.0.1", server.getPort(), "secret").ping();
        new SshPingService("agent", "127.0.0.1", server.getPort(), keyFile).ping();
    }

    @Test(expected = RuntimeException.class)
    public void wrongPasswordFails() {
        new SshPingService("agent", "127.0.0.1", server.getPort(), "wrong").ping();
    }

    @Test
    public void emptyUserOrHostOrMissingKeyFileIsRefused() {
        String[][] cases = {{"", "127.0.0.1"}, {"agent", ""}, {null, "127.0.0.1"}};
        for (String[] c : cases) {
            try {
                // Only the constructor runs here, so port 22 is never contacted. An empty or null
                // user and an empty host must be rejected before any connection.
                new SshPingService(c[0], c[1], 22, "secret");
                fail();
            } catch (IllegalArgumentException expected) {
            }
        }
        try {
            // A key file that does not exist is refused the same way.
            new SshPingService("agent", "127.0.0.1", 22, new File(keyFile.getParent(), "none"));
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }
}
