/*
 * Tests VarService locally and through its socket and JMS clients, plus the BSUB and SSH variants
 * that list environment variables. Each test gets a fresh registry bound as the static instance
 * and unbound afterwards. A service built from defaults() holds d=0 and persists to a properties
 * file. eightCalls runs one fixed sequence of set, get, resolve, list, persist, remove, restore
 * and reset against any client, then deletes the file and its folder so that a final persist fails
 * on the service side. The socket and JMS tests differ only in how the client reaches the
 * registered service.
 */
package com.torrotix.devilfish.services.var;

import static org.junit.Assert.*;

import com.torrotix.commons.net.ThreadedServer;
import com.torrotix.commons.util.Case;
import com.torrotix.commons.util.environment.Environment;
import com.torrotix.devilfish.client.DvlfServiceEndpoint;
import com.torrotix.devilfish.client.ServiceEndpoint;
import com.torrotix.devilfish.common.InternalServiceException;
import com.torrotix.devilfish.server.ServiceRegistry;
import com.torrotix.devilfish.server.dvlf.DelegatingConnectionHandler;
import com.torrotix.devilfish.services.environment.EnvironmentService;
import com.torrotix.devilfish.services.jms.MessageService;
import com.torrotix.devilfish.services.socket.SocketService;
import com.torrotix.devilfish.services.var.bsub.BsubVarService;
import com.torrotix.devilfish.services.var.dvlf.DvlfVarServiceClientFactory;
import com.torrotix.devilfish.services.var.jms.JmsVarServiceClientFactory;
import com.torrotix.devilfish.services.var.jms.JmsVarServiceClientProtocol;
import com.torrotix.devilfish.services.var.ssh.SshVarService;
import com.torrotix.testsupport.JmsAgent;

import java.io.File;
import java.net.InetAddress;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.net.ServerSocketFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.Timeout;

public class VarServiceTest {
    @Rule
    public Timeout timeout = Timeout.seconds(20);

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private ServiceRegistry registry;

    @Before
    public void bindRegistry() {
        registry = new ServiceRegistry();
        ServiceRegistry.bindInstance(registry);
    }

    @After
    public void unbindRegistry() {
        ServiceRegistry.bindInstance(null);
    }

    /**
     * Renders variables as name=value; in array order, for example a=1;d=0;, so the order the
     * service returns is part of each check.
     */
    static String names(Variable[] vars) {
        StringBuilder sb = new StringBuilder();
        for (Variable v : vars) {
            sb.append(v.getName()).append('=').append(v.getValue()).append(';');
        }
        return sb.toString();
    }

    /**
     * A single default, d=0, which resetToDefaults keeps and every listing includes.
     */
    static VarServiceDefaultVariables defaults() {
        return new VarServiceDefaultVariables(Collections.singletonMap("d", "0"));
    }

    @Test
    public void localSetGetRemoveListResolveResetPersistRestore() throws Exception {
        File file = new File(tmp.getRoot(), "vars.properties");
        // The last argument, false, keeps env/ variables out of this service, as the env/PATH
        // checks at the end show.
        VarService vars = new VarService(defaults(), new VarServicePersistence(file), false);
        registry.addService(vars);
        // Adding the service to the bound registry makes it what getInstance returns.
        assertSame(vars, VarService.getInstance());

        // Backslashes and dollar signs are stored literally.
        vars.setVarValue("a", "c:\\p$1");
        assertEquals("c:\\p$1", vars.getVarValue("a"));
        assertEquals("a=c:\\p$1;d=0;", names(vars.getVarArray()));
        // Only the braced form resolves. ${a} and ${d} are replaced, while the unknown ${none} and
        // the unbraced $d stay as written, and the value c:\p$1 is inserted unchanged.
        assertEquals("c:\\p$1/0/${none}/$d", vars.resolve("${a}/${d}/${none}/$d"));

        // The snapshot saved here holds a and d. The removal of a and the new b that follow are
        // both undone by restore.
        vars.persist();
        vars.removeVar("a");
        vars.setVarValue("b", "2");
        assertNull(vars.getVarValue("a"));
        vars.restore();
        assertEquals("a=c:\\p$1;d=0;", names(vars.getVarArray()));

        // Reset drops every variable that was set and keeps only the defaults.
        vars.resetToDefaults();
        assertEquals("d=0;", names(vars.getVarArray()));
        // Without defaults or persistence the service still answers gets. The flag alone decides
        // whether env/PATH comes from the process environment.
        assertNull(new VarService(null, null, false).getVarValue("env/PATH"));
        assertEquals(System.getenv("PATH"), new VarService(null, null, true).getVarValue("env/PATH"));
    }

    /** The eight calls on a service with the defaults above, persisting to the file. */
    static void eightCalls(VarServiceClient client, File file) throws Exception {
        // The file sits in a subfolder, created here so the first persist can write. The same file
        // is reused across calls of this method.
        file.getParentFile().mkdirs();
        client.setVarValue("a", "1");
        assertEquals("1", client.getVarValue("a"));
        // An unset variable stays in braces instead of becoming an empty string.
        assertEquals("1-${b}", client.resolve("${a}-${b}"));
        assertEquals("a=1;d=0;", names(client.list()));
        client.persist();
        client.removeVar("a");
        assertNull(client.getVarValue("a"));
        client.restore();
        assertEquals("1", client.getVarValue("a"));
        client.resetToDefaults();
        assertEquals("d=0;", names(client.list()));

        // a call that fails on the service comes back as InternalServiceException
        assertTrue(file.delete() && file.getParentFile().delete());
        try {
            client.persist();
            fail();
        }
        catch (InternalServiceException expected) {
            // The failure comes back wrapped in an InternalServiceException whose message names
            // the file.
            assertTrue(expected.getMessage(), expected.getMessage().contains(file.getName()));
        }
    }

    @Test
    public void socketClientMakesTheEightCalls() throws Exception {
        File file = new File(tmp.getRoot(), "sub/vars.properties");
        registry.addService(new VarService(defaults(), new VarServicePersistence(file), false));
        registry.addService(new SocketService());
        // Port 0 picks a free loopback port, which the client reads back.
        ThreadedServer server = new ThreadedServer(ServerSocketFactory.getDefault(), 0,
                InetAddress.getLoopbackAddress());
        new DelegatingConnectionHandler(server, registry);
        server.start();
        try {
            eightCalls(new DvlfVarServiceClientFactory().newVarServiceClient(
                    new DvlfServiceEndpoint("dvlf", "127.0.0.1", server.getLocalPort())), file);
        }
        finally {
            server.stop();
        }
    }

    @Test
    public void jmsClientAndProtocolMakeTheEightCalls() throws Exception {
        File file = new File(tmp.getRoot(), "sub/vars.properties");
        registry.addService(new VarService(defaults(), new VarServicePersistence(file), false));
        try (JmsAgent agent = new JmsAgent("varTest", registry)) {
            MessageService messages = agent.messages;
            ServiceEndpoint endpoint = JmsAgent.endpoint(JmsAgent.ENDPOINT_ID);

            // Runs first through the factory's client and then through a protocol wired by hand.
            // Both reach the same service and file, and eightCalls recreates the folder it
            // deleted.
            eightCalls(new JmsVarServiceClientFactory(messages).newVarServiceClient(endpoint), file);

            JmsVarServiceClientProtocol protocol = new JmsVarServiceClientProtocol();
            protocol.setTransport(messages);
            protocol.setEndpoint(endpoint);
            VarServiceClient client = new VarServiceClient();
            client.setProtocol(protocol);
            eightCalls(client, file);
        }
    }

    @Test
    public void bsubAndSshListTheEnvironmentServiceAsEnvVariables() {
        // Each pass builds a fresh service, so x is unset at the start of each loop.
        VarService[] services = { new BsubVarService(null), new SshVarService(null) };
        for (VarService vars : services) {
            Map<String, String> env = new HashMap<String, String>();
            env.put("A", "1");
            env.put("B", "2");
            // Registering the environment service with this var service exposes the map's entries
            // as env/ variables.
            registry.addService(new EnvironmentService(Environment.create(Case.SENSITIVE, env), vars));
            vars.setVarValue("x", "y");
            // Environment entries appear under env/ alongside the ordinary variable x.
            assertEquals("env/A=1;env/B=2;x=y;", names(vars.getVarArray()));

            env.remove("B");
            env.put("A", "3");
            // After a second environment service built from the changed map is registered, the
            // listing shows A as 3 and no B, so the listing follows the environment registered
            // last.
            registry.addService(new EnvironmentService(Environment.create(Case.SENSITIVE, env), vars));
            assertEquals("env/A=3;x=y;", names(vars.getVarArray()));
            assertEquals("3", vars.resolve("${env/A}"));
        }
    }
}
