/*
 * Stores the log as uncompressed text, with the bytes read straight back from the file.
 */
package com.torrotix.commons.logfile;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A log file kept as plain text.
 */
public class PlainLogFile extends AbstractLogFile {

    public PlainLogFile(File file) {
        super(file);
    }

    @Override
    protected OutputStream openRawOutput() throws IOException {
        // The stream is buffered, so written bytes reach the file only when the shared view
        // flushes or the log file is closed.
        return new BufferedOutputStream(new FileOutputStream(getFile()));
    }

    @Override
    protected InputStream openRawInput() throws IOException {
        return new FileInputStream(getFile());
    }
}
