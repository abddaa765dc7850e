package com.torrotix.commons.logfile;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * A log file kept gzip-compressed. Each flush of its stream reaches the file, so the text written
 * so far can be read while it is still being written.
 */
public class ZippedLogFile extends AbstractLogFile {

    public ZippedLogFile(File file) {
        super(file);
    }

    @Override
    protected OutputStream openRawOutput() throws IOException {
        return new GZIPOutputStream(new BufferedOutputStream(new FileOutputStream(getFile())), true);
    }

    @Override
    protected InputStream openRawInput() throws IOException {
        InputStream in = new FileInputStream(getFile());
        try {
            return new GZIPInputStream(new BufferedInputStream(in)) {
                @Override
                public int read(byte[] buf, int off, int len) throws IOException {
                    try {
                        return super.read(buf, off, len);
                    } catch (EOFException e) {
                        // a file still being written ends where its data ends
                        return -1;
                    }
                }
            };
        } catch (IOException e) {
            in.close();
            throw e;
        }
    }
}
