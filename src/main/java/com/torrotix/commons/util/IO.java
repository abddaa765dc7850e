package com.torrotix.commons.util;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.log4j.Logger;

/**
 * File and stream helpers.
 */
public final class IO {
    private static final Logger log = Logger.getLogger(IO.class);

    /**
     * Opens a buffered stream that writes the file from its start, making its folder first.
     * @param file the file
     * @return the stream
     * @throws IOException if the folder or the file cannot be made
     */
    public static OutputStream openOutput(File file) throws IOException {
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null) {
            mkdirs(parent);
        }
        return new BufferedOutputStream(new FileOutputStream(file));
    }

    /**
     * Closes each one that is not null; a failure is logged, not thrown.
     */
    public static void close(Closeable... closeables) {
        for (Closeable closeable : closeables) {
            if (closeable != null) {
                try {
                    closeable.close();
                } catch (IOException e) {
                    log.warn("Unable to close " + closeable + ": " + e, e);
                }
            }
        }
    }

    /**
     * Makes the folder and its parents.
     * @throws IOException if the folder does not exist afterwards
     */
    public static void mkdirs(File dir) throws IOException {
        if (!dir.mkdirs() && !dir.isDirectory()) {
            throw new IOException("Unable to create directory " + dir);
        }
    }

    private IO() {
    }
}
