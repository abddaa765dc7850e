/*
 * Starts a ThreadedServer on a free loopback port, with DelegatingConnectionHandler routing each
 * connection to a service in the registry. The tests drive the session, announce and file services
 * through NetworkUtils wire calls, over plain sockets and over TLS with client certificates. Each
 * test calls start once, and the @After method stops the server and unbinds the registry.
 */
package com.torrotix.devilfish.server.dvlf;

import static org.junit.Assert.*;

import com.torrotix.commons.net.ThreadedServer;
import com.torrotix.devilfish.client.DvlfServiceEndpoint;
import com.torrotix.devilfish.common.InternalServiceException;
import com.torrotix.devilfish.common.NetworkUtils;
import com.torrotix.devilfish.common.SecureServerSocketFactory;
import com.torrotix.devilfish.common.ServiceMethodNotFoundException;
import com.torrotix.devilfish.common.StatusCode;
import com.torrotix.devilfish.server.ServiceRegistry;
import com.torrotix.devilfish.services.announce.AnnounceEvent;
import com.torrotix.devilfish.services.announce.AnnounceService;
import com.torrotix.devilfish.services.announce.AnnounceServiceClient;
import com.torrotix.devilfish.services.file.DvlfFileServiceClient;
import com.torrotix.devilfish.services.file.FileService;
import com.torrotix.devilfish.services.session.SessionHandle;
import com.torrotix.devilfish.services.session.SessionNotFoundException;
import com.torrotix.devilfish.services.session.SessionService;
import com.torrotix.devilfish.services.socket.SocketService;
import com.torrotix.testsupport.ReadProbe;
import com.torrotix.testsupport.VarServices;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import javax.net.ServerSocketFactory;
import javax.net.SocketFactory;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.After;
import org.junit.Test;

/**
 * The socket server with the session and announce services, over plain sockets and over SSL.
 */
public class SocketServerTest {
    private final ServiceRegistry registry = new ServiceRegistry();
    private final SessionService sessions = new SessionService();
    private final AnnounceService announce = new AnnounceService();
    private ThreadedServer server;
    /**
     * Kept so the SSL test can build a second client context that trusts the same key but presents
     * no certificate.
     */
    private TrustManagerFactory trust;

    /**
     * Port 0 lets the server pick a free port, which is returned. The SocketService gets the
     * client-side socket factory, so client connections made in the test use the same plain or TLS
     * settings.
     */
    private int start(ServerSocketFactory serverSocketFactory, SocketFactory socketFactory) throws Exception {
        registry.addService(sessions);
        registry.addService(announce);
        registry.addService(new SocketService(socketFactory));
        ServiceRegistry.bindInstance(registry);
        server = new ThreadedServer(serverSocketFactory, 0, InetAddress.getLoopbackAddress());
        new DelegatingConnectionHandler(server, registry);
        server.start();
        return server.getLocalPort();
    }

    @After
    public void stop() {
        server.stop();
        ServiceRegistry.bindInstance(null);
    }

    /** Opens a connection and asks for the service and method; returns the streams. */
    private Object[] call(String service, String method) throws Exception {
        // Each call opens a new connection and writes the service name, then the method name. An
        // unknown name makes these calls throw, as tested below. The array holds the input stream,
        // the output stream and the socket, in that order.
        DvlfServiceEndpoint endpoint = new DvlfServiceEndpoint("dvlf", "127.0.0.1", server.getLocalPort());
        Socket socket = com.torrotix.devilfish.client.ServiceEndpointUtils.getInstance().getSocketConnection(endpoint);
        InputStream in = socket.getInputStream();
        OutputStream out = socket.getOutputStream();
        NetworkUtils.writeServiceName(service, out, in);
        NetworkUtils.writeServiceMethodName(method, out, in);
        return new Object[] {in, out, socket};
    }

    private SessionHandle startSession() throws Exception {
        Object[] c = call("Session", "START");
        assertEquals(StatusCode.OK, NetworkUtils.readStatus((InputStream) c[0]));
        SessionHandle handle = (SessionHandle) NetworkUtils.readObject((InputStream) c[0]);
        ((Socket) c[2]).close();
        return handle;
    }

    @Test
    public void sessionsStartListAndEnd() throws Exception {
        start(ServerSocketFactory.getDefault(), SocketFactory.getDefault());
        SessionHandle handle = startSession();
        final List<SessionHandle> closed = new ArrayList<SessionHandle>();
        sessions.addSessionEventListener(handle, closed::add);

        Object[] c = call("Session", "LIST");
        assertEquals(StatusCode.OK, NetworkUtils.readStatus((InputStream) c[0]));
        // LIST answers OK followed by an array that must hold only the handle just started.
        assertEquals(Arrays.asList(handle), Arrays.asList((SessionHandle[]) NetworkUtils.readObject((InputStream) c[0])));

        c = call("Session", "END");
        NetworkUtils.writeObject(handle, (OutputStream) c[1]);
        assertEquals(StatusCode.OK, NetworkUtils.readStatus((InputStream) c[0]));
        // END must tell the session's listener exactly once and leave no sessions.
        assertEquals(Arrays.asList(handle), closed);
        assertEquals(0, sessions.getHandleArray().length);

        c = call("Session", "END");
        NetworkUtils.writeObject(handle, (OutputStream) c[1]);
        // Ending the same handle again answers INTERNAL_ERROR, followed by the
        // SessionNotFoundException as an object.
        assertEquals(StatusCode.INTERNAL_ERROR, NetworkUtils.readStatus((InputStream) c[0]));
        assertTrue(NetworkUtils.readObject((InputStream) c[0]) instanceof SessionNotFoundException);

        // anything but a handle is refused before it is read
        c = call("Session", "END");
        NetworkUtils.writeObject(new ReadProbe(), (OutputStream) c[1]);
        assertEquals(StatusCode.INTERNAL_ERROR, NetworkUtils.readStatus((InputStream) c[0]));
        // READS staying 0 shows that the server refused the ReadProbe without deserializing it.
        assertEquals(0, ReadProbe.READS.get());
    }

    @Test
    public void unknownServiceAndMethodAreRefused() throws Exception {
        start(ServerSocketFactory.getDefault(), SocketFactory.getDefault());
        try {
            // An unknown service fails at the service-name step with InternalServiceException, and
            // an unknown method of a known service fails with ServiceMethodNotFoundException.
            call("NoSuchService", "START");
            fail();
        }
        catch (InternalServiceException e) {
            assertTrue(e.getMessage().contains(StatusCode.SERVICE_NOT_FOUND.name()));
        }
        try {
            call("Session", "NOSUCHMETHOD");
            fail();
        }
        catch (ServiceMethodNotFoundException e) {
            assertTrue(e.getMessage().contains(StatusCode.SERVICE_METHOD_NOT_FOUND.name()));
        }
    }

    @Test
    public void announceReachesListenersWithTheCallersAddress() throws Exception {
        int port = start(ServerSocketFactory.getDefault(), SocketFactory.getDefault());
        final List<AnnounceEvent> events = new ArrayList<AnnounceEvent>();
        announce.addAnnounceEventListener(events::add);
        DvlfServiceEndpoint agent = new DvlfServiceEndpoint("dvlf", "agent.invalid", 7915);
        agent.setEndpointId("agent-1");
        AnnounceServiceClient client = new AnnounceServiceClient(SocketFactory.getDefault(),
            new DvlfServiceEndpoint("dvlf", "127.0.0.1", port), agent, "1.0", "agent");

        assertEquals("ANNOUNCED", client.announce());
        DvlfServiceEndpoint received = events.get(0).getEndpoint();
        assertEquals("127.0.0.1", received.getAddress());
        assertEquals(7915, received.getPort());
        assertEquals("agent-1", received.getEndpointId());
        assertEquals("agent", events.get(0).getName());
    }

    @Test
    public void handlerFailureComesBackAsInternalError() throws Exception {
        int port = start(ServerSocketFactory.getDefault(), SocketFactory.getDefault());
        announce.addAnnounceEventListener(event -> {
            throw new IllegalStateException("listener failed");
        });
        AnnounceServiceClient client = new AnnounceServiceClient(SocketFactory.getDefault(),
            new DvlfServiceEndpoint("dvlf", "127.0.0.1", port), new DvlfServiceEndpoint("dvlf", "x", 1), "1.0", "agent");
        try {
            client.announce();
            fail();
        }
        catch (InternalServiceException e) {
            // The failure in the listener reaches the client as an InternalServiceException whose
            // message is the thrown exception's class name and message.
            assertEquals("java.lang.IllegalStateException: listener failed", e.getMessage());
        }
    }

    /** Starts the server over SSL with client authentication, on a new key that both ends trust. */
    private int startOverSsl() throws Exception {
        File dir = Files.createTempDirectory("keys").toFile();
        File store = new File(dir, "keys.p12");
        char[] password = "changeit".toCharArray();
        // Runs keytool from the running JDK to make a PKCS12 store holding one 2048-bit RSA key
        // pair. Its output is discarded, and the exit code must be 0.
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
            "-keystore", store.getPath(), "-storetype", "PKCS12", "-storepass", "changeit", "-alias", "agent",
            "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=localhost", "-validity", "2").redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        assertEquals(0, keytool.waitFor());
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(store)) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // The same store serves as both key and trust material, so client and server present the
        // same certificate and each trusts it.
        trust.init(keyStore);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
        // The keys are already loaded into the managers, so the files can be deleted before the
        // server starts.
        store.delete();
        dir.delete();

        // One context serves both ends: the server sockets through SecureServerSocketFactory and
        // client sockets through its socket factory.
        return start(new SecureServerSocketFactory(context), context.getSocketFactory());
    }

    @Test
    public void servesOverSslWithClientAuthentication() throws Exception {
        startOverSsl();
        assertNotNull(startSession());

        // without a client certificate the server refuses the connection
        SSLContext anonymous = SSLContext.getInstance("TLS");
        // With no key managers this context presents no client certificate. The test expects the
        // next startSession to go through the SocketService built on it and fail with an
        // IOException.
        anonymous.init(null, trust.getTrustManagers(), null);
        registry.addService(new SocketService(anonymous.getSocketFactory()));
        try {
            startSession();
            fail();
        }
        catch (java.io.IOException expected) {
        }
    }

    @Test
    public void getsAFileOverSsl() throws Exception {
        File remote = Files.createTempDirectory("remote").toFile();
        byte[] data = new byte[300000];
        // Random data with a fixed seed makes the 300000 bytes the same on every run.
        new Random(1).nextBytes(data);
        Files.write(new File(remote, "data.bin").toPath(), data);
        int port = startOverSsl();
        registry.addService(VarServices.rootedAt(remote));
        registry.addService(new FileService());

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new DvlfFileServiceClient(new DvlfServiceEndpoint("dvlf", "127.0.0.1", port))
            .getFile(out, new File(VarServices.ROOT + "/data.bin"));
        assertArrayEquals(data, out.toByteArray());
        new File(remote, "data.bin").delete();
        remote.delete();
    }
}
