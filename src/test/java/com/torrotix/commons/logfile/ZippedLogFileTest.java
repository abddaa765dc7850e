/*
 * Checks that a log that LogFileFactory makes for a ".gz" file can be read while it is still being
 * written. Lines flushed so far are counted and returned, and after close the count covers every
 * line.
 */
package com.torrotix.commons.logfile;

import static org.junit.Assert.*;

import java.io.File;
import java.io.OutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ZippedLogFileTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void linesFlushedSoFarReadWhileTheLogIsStillOpen() throws Exception {
        ILogFile log = LogFileFactory.getInstance(tmp.newFile("output.txt.gz"));
        OutputStream out = log.getOutputStream();
        assertTrue(log.isEmpty());
        out.write("c1\nc2\n".getBytes());
        out.flush();
        assertEquals(2, log.getLineCount());
        assertEquals("c1\nc2\n", log.getLines(0, 10));

        out.write("c3\n".getBytes());
        out.flush();
        // The start index is 0-based, so starting at 1 skips "c1" and returns the second and third
        // lines.
        assertEquals("c2\nc3\n", log.getLines(1, 10));
        log.close();
        assertEquals(3, log.getLineCount());
    }
}
