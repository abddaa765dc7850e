/*
 * Keeps a log file on disk that is written through one shared output stream and read back line by
 * line, with subclasses supplying the on-disk format through openRawOutput and openRawInput.
 * getOutputStream opens the raw output on its first call and wraps it in a view that serializes
 * writes on this object and turns close into a flush. close() closes the raw stream. Each read
 * method opens a fresh reader through openReader, which turns an EOF at opening into empty text.
 */
package com.torrotix.commons.logfile;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

/**
 * A log file on disk; subclasses give the format by the raw streams they open.
 */
public abstract class AbstractLogFile implements ILogFile {

    private final File file;
    /**
     * The raw stream from openRawOutput. It stays null until the first getOutputStream call, and
     * it is the stream that close() closes.
     */
    private OutputStream out;
    /**
     * The wrapper handed to every writer, created together with out and returned again by each
     * later call.
     */
    private OutputStream view;

    protected AbstractLogFile(File file) {
        if (file == null) {
            throw new NullPointerException("file");
        }
        this.file = file;
    }

    public File getFile() {
        return file;
    }

    /**
     * @return a new stream writing the file from its start
     */
    protected abstract OutputStream openRawOutput() throws IOException;

    /**
     * @return a new stream reading the file's text
     */
    protected abstract InputStream openRawInput() throws IOException;

    public synchronized OutputStream getOutputStream() throws IOException {
        if (view == null) {
            // Opening writes from the start, so the first call empties whatever the file held
            // before.
            out = openRawOutput();
            // Shared by every writer of the file (stdout and stderr), so writes are serialized
            // here, and closing a writer leaves the file open for the others.
            view = new FilterOutputStream(out) {
                @Override
                public void write(int b) throws IOException {
                    // Each write locks the enclosing log file, the same lock that getOutputStream
                    // and close take, so bytes from two writers never interleave within one write
                    // call.
                    synchronized (AbstractLogFile.this) {
                        out.write(b);
                    }
                }

                @Override
                public void write(byte[] b, int off, int len) throws IOException {
                    synchronized (AbstractLogFile.this) {
                        out.write(b, off, len);
                    }
                }

                @Override
                public void flush() throws IOException {
                    synchronized (AbstractLogFile.this) {
                        out.flush();
                    }
                }

                @Override
                public void close() throws IOException {
                    // Closing a writer only flushes; the raw stream stays open until close() is
                    // called on the log file.
                    flush();
                }
            };
        }
        return view;
    }

    public synchronized void close() throws IOException {
        // If no stream was ever requested, close() does nothing.
        if (out != null) {
            out.close();
        }
    }

    public boolean isEmpty() throws IOException {
        boolean result = true;
        // A missing file has length 0 and counts as empty without being opened. A non-empty
        // compressed file may still hold no text, so one line is read to decide.
        if (file.length() > 0) {
            BufferedReader reader = openReader();
            try {
                result = reader.readLine() == null;
            } finally {
                reader.close();
            }
        }
        return result;
    }

    public long getLineCount() throws IOException {
        // Unlike isEmpty, this method and getLines throw FileNotFoundException for a missing file.
        assertExists();
        long count = 0;
        if (file.length() > 0) {
            BufferedReader reader = openReader();
            try {
                while (reader.readLine() != null) {
                    count++;
                }
            } finally {
                reader.close();
            }
        }
        return count;
    }

    public String getLines(long startLine, long lineCount) throws IOException {
        assertExists();
        StringBuilder result = new StringBuilder();
        if (file.length() > 0) {
            BufferedReader reader = openReader();
            try {
                long lineNo = 0;
                String line;
                while (lineNo < startLine + lineCount && (line = reader.readLine()) != null) {
                    if (lineNo >= startLine) {
                        result.append(line).append('\n');
                    }
                    lineNo++;
                }
            } finally {
                reader.close();
            }
        }
        return result.toString();
    }

    private BufferedReader openReader() throws IOException {
        try {
            // Text is decoded with the platform default charset, and each call opens a new stream
            // that the caller closes.
            return new BufferedReader(new InputStreamReader(openRawInput()));
        } catch (EOFException e) {
            // a compressed file whose header is not written yet
            return new BufferedReader(new InputStreamReader(InputStream.nullInputStream()));
        }
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + file + "]";
    }

    private void assertExists() throws FileNotFoundException {
        if (!file.isFile()) {
            throw new FileNotFoundException(file.getPath());
        }
    }
}
