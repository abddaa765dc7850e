/*
 * Copies every write to two streams in order, first out1 and then out2. If out1 throws, out2 is
 * not written.
 */
package com.torrotix.commons.logfile.io;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes everything to two streams; flushing and closing reach both.
 */
public class SplittingOutputStream extends OutputStream {

    private final OutputStream out1;
    private final OutputStream out2;

    public SplittingOutputStream(OutputStream out1, OutputStream out2) {
        this.out1 = out1;
        this.out2 = out2;
    }

    @Override
    public void write(int b) throws IOException {
        out1.write(b);
        out2.write(b);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        out1.write(b, off, len);
        out2.write(b, off, len);
    }

    @Override
    public void flush() throws IOException {
        out1.flush();
        out2.flush();
    }

    @Override
    public void close() throws IOException {
        // The finally closes out2 even when closing out1 throws. An exception from out2 then
        // replaces the one from out1.
        try {
            out1.close();
        } finally {
            out2.close();
        }
    }
}
