/*
 * Runs the file service over JMS. The test fills a temporary folder with three files, registers a
 * variable service rooted there and a FileService, and serves that registry through a JmsAgent.
 * The client protocol gets the agent's MessageService as transport and the agent's endpoint. It
 * then makes info, listing, filtered listing and delete calls whose paths start with the root
 * variable. The registry is bound only while the services are added and is unbound before the
 * agent starts.
 */
package com.torrotix.devilfish.services.file.jms;

import static org.junit.Assert.*;

import com.torrotix.devilfish.server.ServiceRegistry;
import com.torrotix.devilfish.services.file.FileInfo;
import com.torrotix.devilfish.services.file.FileService;
import com.torrotix.testsupport.JmsAgent;
import com.torrotix.testsupport.VarServices;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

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
        // The tree is d/sub/a.txt with two bytes, d/b.log and c.txt.
        File remote = tmp.getRoot();
        new File(remote, "d/sub").mkdirs();
        Files.write(new File(remote, "d/sub/a.txt").toPath(), "AA".getBytes());
        Files.write(new File(remote, "d/b.log").toPath(), "B".getBytes());
        Files.write(new File(remote, "c.txt").toPath(), "C".getBytes());

        ServiceRegistry registry = new ServiceRegistry();
        ServiceRegistry.bindInstance(registry);
        registry.addService(VarServices.rootedAt(remote));
        registry.addService(new FileService());
        // Unbound before the agent runs; the agent is handed the registry directly.
        ServiceRegistry.bindInstance(null);

        try (JmsAgent agent = new JmsAgent("jmsFileTest", registry)) {
            JmsFileServiceClientProtocol client = new JmsFileServiceClientProtocol();
            client.setTransport(agent.messages);
            client.setEndpoint(JmsAgent.endpoint(JmsAgent.ENDPOINT_ID));

            FileInfo info = client.getFileInfo(r("d/sub/a.txt"));
            assertEquals(2, info.length());
            assertEquals(new File(remote, "d/sub/a.txt").getPath(), info.getPath());
            FileInfo deep = client.getDeepFileInfo(r("d"));
            FileInfo[] children = deep.listFiles();
            Arrays.sort(children);
            // Sorted, the children are b.log then sub, so children[1] is sub and its first child
            // is a.txt.
            assertEquals("a.txt", children[1].listFiles()[0].getName());
            // d holds two entries, b.log and sub.
            assertEquals(2, client.getFileInfoList(r("d")).length);
            // A null exclude list is accepted, and only sub/a.txt matches.
            FileInfo[] filtered = client.getFilteredFileInfoList(r("d"), new String[] {"**/*.txt"}, null);
            assertEquals(1, filtered.length);
            assertEquals(r("d") + File.separator + "sub" + File.separator + "a.txt", filtered[0].getUnresolvedPath());

            // Four entries go: a.txt, sub, b.log and d itself.
            assertEquals(4, client.deleteFile(r("d")).getDeletedFiles().length);
            assertEquals(Arrays.asList(new File(remote, "c.txt")),
                Arrays.asList(client.deleteFiles(new File[] {r("c.txt"), r("d")}).getDeletedFiles()));
            assertEquals(0, remote.list().length);
        }
    }
}
