/*
 * Tests the file service end to end over the socket protocol. setUp builds a registry holding a
 * SocketService whose socket factory records every socket it makes, a variable service rooted at a
 * temporary "remote" folder, and a FileService. It then serves that registry from a loopback
 * ThreadedServer on a free port. The client connects to that port. Remote paths start with the
 * root variable and resolve into the remote folder, while "local" holds client-side files. Tests
 * cover upload and download in their several forms, a transfer past 2 GB, filtered copies, file
 * info listings, deletion and abort; the registry bound in setUp is unbound in tearDown.
 */
package com.torrotix.devilfish.services.file;

import static org.junit.Assert.*;

import com.torrotix.commons.fileutils.FileDeletionResults;
import com.torrotix.commons.net.ThreadedServer;
import com.torrotix.devilfish.client.DvlfServiceEndpoint;
import com.torrotix.devilfish.common.InternalServiceException;
import com.torrotix.devilfish.server.ServiceRegistry;
import com.torrotix.devilfish.server.dvlf.DelegatingConnectionHandler;
import com.torrotix.devilfish.services.file.dvlf.DvlfFileServiceClientFactory;
import com.torrotix.devilfish.services.socket.SocketService;
import com.torrotix.testsupport.VarServices;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.SocketFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.Timeout;

/**
 * The file service over the socket server; remote paths name the variable "root".
 */
public class FileServiceSocketTest {
    @Rule
    public Timeout timeout = Timeout.seconds(30);
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final ServiceRegistry registry = new ServiceRegistry();
    /** The client's sockets, in the order made. */
    private final List<Socket> sockets = new ArrayList<Socket>();
    private ThreadedServer server;
    private File remote;
    private File local;
    private DvlfFileServiceClient client;

    @Before
    public void setUp() throws Exception {
        remote = tmp.newFolder("remote");
        local = tmp.newFolder("local");
        // Only the no-argument createSocket works. It returns an unconnected socket and records
        // it, and the other overloads throw, so any use of them shows up as a test failure.
        registry.addService(new SocketService(new SocketFactory() {
            public Socket createSocket() {
                Socket socket = new Socket();
                sockets.add(socket);
                return socket;
            }

            public Socket createSocket(String host, int port) {
                throw new UnsupportedOperationException();
            }

            public Socket createSocket(String host, int port, InetAddress local, int localPort) {
                throw new UnsupportedOperationException();
            }

            public Socket createSocket(InetAddress host, int port) {
                throw new UnsupportedOperationException();
            }

            public Socket createSocket(InetAddress host, int port, InetAddress local, int localPort) {
                throw new UnsupportedOperationException();
            }
        }));
        ServiceRegistry.bindInstance(registry);
        registry.addService(VarServices.rootedAt(remote));
        registry.addService(new FileService());
        // Port 0 picks a free port, which is read back with getLocalPort for the client.
        server = new ThreadedServer(javax.net.ServerSocketFactory.getDefault(), 0, InetAddress.getLoopbackAddress());
        // The handler is not stored; the test relies on its construction linking the registry to
        // the server before start.
        new DelegatingConnectionHandler(server, registry);
        server.start();
        client = new DvlfFileServiceClient(new DvlfServiceEndpoint("dvlf", "127.0.0.1", server.getLocalPort()));
    }

    @After
    public void tearDown() {
        server.stop();
        ServiceRegistry.bindInstance(null);
    }

    /**
     * Prefixes the root variable, so r("a/one.txt") names remote/a/one.txt on the service side.
     */
    private static File r(String path) {
        return new File(VarServices.ROOT + "/" + path);
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }

    /**
     * Creates missing parent folders and returns the file, so calls can be nested inside array
     * initialisers.
     */
    private static File write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes("UTF-8"));
        return file;
    }

    @Test
    public void putAndGetFiles() throws Exception {
        // A client made by the factory, to show that the factory path reaches the same server as
        // the directly built client.
        DvlfFileServiceClient factoryClient = new DvlfFileServiceClientFactory().newFileServiceClient(
            new DvlfServiceEndpoint("dvlf", "127.0.0.1", server.getLocalPort()));
        // Without a size the whole stream is sent, and the missing remote folder "a" is created.
        factoryClient.putFile(new ByteArrayInputStream("no size".getBytes()), r("a/one.txt"));
        // With a size of 5 only the first five bytes, "sized", are sent, and the rest of the
        // stream is left unread.
        client.putFile(new ByteArrayInputStream("sized and more".getBytes()), r("two.txt"), 5L);
        client.putFile(write(new File(local, "three.txt"), "from a file"), r("three.txt"));
        assertEquals("no size", read(new File(remote, "a/one.txt")));
        assertEquals("sized", read(new File(remote, "two.txt")));
        assertEquals("from a file", read(new File(remote, "three.txt")));

        // The caller owns the returned stream and must close it.
        InputStream in = client.getFile(r("a/one.txt"));
        assertEquals("no size", new String(in.readAllBytes()));
        in.close();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        client.getFile(out, r("two.txt"));
        assertEquals("sized", out.toString());
        client.getFile(r("three.txt"), new File(local, "got.txt"));
        assertEquals("from a file", read(new File(local, "got.txt")));

        write(new File(remote, "empty.txt"), "");
        File[] dest = {new File(local, "g1"), new File(local, "g2"), new File(local, "g3")};
        // Sources and destinations pair by index, and an empty remote file still yields an empty
        // destination file.
        client.getFiles(new File[] {r("two.txt"), r("empty.txt"), r("a/one.txt")}, dest);
        assertEquals("sized", read(dest[0]));
        assertEquals("", read(dest[1]));
        assertEquals("no size", read(dest[2]));
        // The most recently made client socket is closed once the batch download returns.
        assertTrue(sockets.get(sockets.size() - 1).isClosed());

        try {
            // The remote FileNotFoundException arrives as an InternalServiceException whose
            // message names it.
            client.getFile(r("missing.txt"));
            fail();
        }
        catch (InternalServiceException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("FileNotFoundException"));
        }
    }

    @Test
    public void putsAFileOfMoreThan2GB() throws Exception {
        // 2^31 + 1 bytes, one past the largest int, so the transfer has to count its length in a
        // long.
        final long size = (1L << 31) + 1;
        InputStream zeros = new InputStream() {
            private long left = size;

            public int read() {
                // Delegates to the bulk read so both share the remaining count, and reports each
                // byte as 0.
                return read(new byte[1], 0, 1) < 0 ? -1 : 0;
            }

            public int read(byte[] b, int off, int len) {
                // The minimum fits in an int because len does. For example, with 3 bytes left and
                // len 8192 this returns 3, and the next call returns -1.
                int count = (int) Math.min(len, left);
                left -= count;
                return count > 0 ? count : -1;
            }
        };
        // The service writes to /dev/null so the 2 GB is not stored. This path bypasses the root
        // variable.
        client.putFile(zeros, new File("/dev/null"), size);
    }

    @Test
    public void putFilesAndGetFilteredFiles() throws Exception {
        File base = new File(local, "src");
        File[] sources = {write(new File(base, "a.txt"), "A"), write(new File(base, "sub/b.txt"), "BB"),
            write(new File(base, "sub/c.log"), "C"), write(new File(base, "skip/d.txt"), "D")};
        // Paths are taken relative to base and recreated under dst, so sub/b.txt lands at
        // dst/sub/b.txt.
        client.putFiles(sources, base, r("dst"));
        assertEquals("BB", read(new File(remote, "dst/sub/b.txt")));
        assertEquals("D", read(new File(remote, "dst/skip/d.txt")));

        File got = new File(local, "got");
        FileInfo[] infos = client.getFiles(r("dst"), new String[] {"**/*.txt"}, new String[] {"skip/"}, got);
        assertEquals(2, infos.length);
        // Returned infos keep the unresolved path with the root variable still in it; after a.txt,
        // index 1 is sub/b.txt.
        assertEquals(r("dst") + File.separator + "sub" + File.separator + "b.txt", infos[1].getUnresolvedPath());
        assertEquals("A", read(new File(got, "a.txt")));
        assertEquals("BB", read(new File(got, "sub/b.txt")));
        // Only the match was copied, so c.log is absent from got/sub.
        assertArrayEquals(new String[] {"b.txt"}, new File(got, "sub").list());
        assertFalse(new File(got, "skip").exists());
    }

    @Test
    public void fileInfos() throws Exception {
        write(new File(remote, "d/a.txt"), "A");
        write(new File(remote, "d/sub/b.txt"), "BB");
        write(new File(remote, "d/sub/c.log"), "C");

        // A shallow info carries the resolved path. Its subdirectory children fetch their own
        // entries from the service when listed.
        FileInfo info = client.getFileInfo(r("d"));
        assertTrue(info.isDirectory());
        assertEquals(new File(remote, "d").getPath(), info.getPath());
        FileInfo[] children = info.listFiles();
        // Sorting fixes the order as a.txt then sub.
        Arrays.sort(children);
        assertEquals("sub", children[1].getName());
        // a shallow info's subdirectory asks the service for its children
        FileInfo[] grandChildren = children[1].listFiles();
        Arrays.sort(grandChildren);
        assertEquals("b.txt", grandChildren[0].getName());
        assertEquals(2, grandChildren[0].length());

        // A deep info carries the whole tree, so sub lists its two files without another request.
        FileInfo deep = client.getDeepFileInfo(r("d"));
        FileInfo[] deepChildren = deep.listFiles();
        Arrays.sort(deepChildren);
        assertEquals(2, deepChildren[1].listFiles().length);
        assertEquals(2, client.getFileInfoList(r("d/sub")).length);
        // Listing a plain file gives an empty array.
        assertEquals(0, client.getFileInfoList(r("d/a.txt")).length);

        // The includes match a.txt, sub/b.txt and sub/c.log, and the exclude "a*" removes a.txt,
        // which leaves b.txt then c.log.
        FileInfo[] filtered = client.getFilteredFileInfoList(r("d"), new String[] {"**/?.txt", "sub/*.log"}, new String[] {"a*"});
        assertEquals(2, filtered.length);
        assertEquals(r("d") + File.separator + "sub" + File.separator + "c.log", filtered[1].getUnresolvedPath());
        // A missing path still yields an info, and that info reports exists() as false.
        assertFalse(client.getFileInfo(r("none")).exists());
    }

    @Test
    public void deleteFilesAndAbort() throws Exception {
        write(new File(remote, "d/sub/a.txt"), "A");
        write(new File(remote, "b.txt"), "B");
        write(new File(remote, "c.txt"), "C");

        // Deletion is recursive and removes children before their folder, and the results list the
        // files in that order.
        FileDeletionResults results = client.deleteFile(r("d"));
        assertEquals(Arrays.asList(new File(remote, "d/sub/a.txt"), new File(remote, "d/sub"), new File(remote, "d")),
            Arrays.asList(results.getDeletedFiles()));
        assertFalse(new File(remote, "d").exists());
        // Deleting a path that no longer exists returns null, not empty results.
        assertNull(client.deleteFile(r("d")));

        // A missing path in the batch is skipped: it counts neither as deleted nor as undeleted.
        results = client.deleteFiles(new File[] {r("b.txt"), r("none"), r("c.txt")});
        assertEquals(2, results.getDeletedFiles().length);
        assertEquals(0, results.getUndeletedFiles().length);
        assertEquals(0, remote.list().length);

        // After abort the client refuses further calls with an IOException whose message is
        // "Aborted".
        client.abort();
        try {
            client.getFileInfo(r("b.txt"));
            fail();
        }
        catch (IOException e) {
            assertEquals("Aborted", e.getMessage());
        }
    }
}
