package com.torrotix.devilfish.services.file.jms;

import static org.junit.Assert.*;

import com.torrotix.devilfish.client.ServiceEndpoint;
import com.torrotix.devilfish.server.ServiceRegistry;
import com.torrotix.devilfish.server.jms.JmsDevilfishServer;
import com.torrotix.devilfish.server.jms.JmsUtils;
import com.torrotix.devilfish.services.file.FileInfo;
import com.torrotix.devilfish.services.file.FileService;
import com.torrotix.devilfish.services.jms.MessageService;
import com.torrotix.testsupport.EmbeddedBroker;
import com.torrotix.testsupport.VarServices;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.jms.Connection;
import javax.jms.Queue;
import javax.jms.Session;

import org.apache.activemq.broker.BrokerService;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.Timeout;

/**
 * The file service over JMS; remote paths name the variable "root".
 */
public class JmsFileServiceTest {
    @Rule
    public Timeout timeout = Timeout.seconds(30);
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static File r(String path) {
        return new File(VarServices.ROOT + "/" + path);
    }

    @Test
    public void fileCallsOverJms() throws Exception {
        File remote = tmp.getRoot();
        new File(remote, "d/sub").mkdirs();
        Files.write(new File(remote, "d/sub/a.txt").toPath(), "AA".getBytes());
        Files.write(new File(remote, "d/b.log").toPath(), "B".getBytes());
        Files.write(new File(remote, "c.txt").toPath(), "C".getBytes());

        ServiceRegistry registry = new ServiceRegistry();
        ServiceRegistry.bindInstance(registry);
        registry.addService(VarServices.rootedAt(remote));
        registry.addService(new FileService());
        ServiceRegistry.bindInstance(null);

        BrokerService broker = EmbeddedBroker.start("jmsFileTest");
        Connection connection = EmbeddedBroker.connect("jmsFileTest");
        CountDownLatch stopped = new CountDownLatch(1);
        JmsDevilfishServer server = null;
        try {
            Queue queue = connection.createSession(false, Session.AUTO_ACKNOWLEDGE).createQueue("file.requests");
            server = new JmsDevilfishServer(stopped, connection, Executors.newCachedThreadPool(), registry, queue, "agent");
            server.start();
            ServiceEndpoint endpoint = new ServiceEndpoint();
            endpoint.setEndpointId("agent");
            JmsFileServiceClientProtocol client = new JmsFileServiceClientProtocol();
            client.setTransport(new MessageService(connection, queue));
            client.setEndpoint(endpoint);

            FileInfo info = client.getFileInfo(r("d/sub/a.txt"));
            assertEquals(2, info.length());
            assertEquals(new File(remote, "d/sub/a.txt").getPath(), info.getPath());
            FileInfo deep = client.getDeepFileInfo(r("d"));
            FileInfo[] children = deep.listFiles();
            Arrays.sort(children);
            assertEquals("a.txt", children[1].listFiles()[0].getName());
            assertEquals(2, client.getFileInfoList(r("d")).length);
            FileInfo[] filtered = client.getFilteredFileInfoList(r("d"), new String[] {"**/*.txt"}, null);
            assertEquals(1, filtered.length);
            assertEquals(r("d") + File.separator + "sub" + File.separator + "a.txt", filtered[0].getUnresolvedPath());

            assertEquals(4, client.deleteFile(r("d")).getDeletedFiles().length);
            assertEquals(Arrays.asList(new File(remote, "c.txt")),
                Arrays.asList(client.deleteFiles(new File[] {r("c.txt"), r("d")}).getDeletedFiles()));
            assertEquals(0, remote.list().length);
        }
        finally {
            if (server != null) {
                server.stop();
                stopped.await(5, TimeUnit.SECONDS);
            }
            JmsUtils.close(connection);
            JmsUtils.stop(broker);
        }
    }
}
