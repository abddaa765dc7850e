package com.torrotix.commons.logfile;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A log file that is written through one shared stream and read back by lines, whatever its
 * format on disk.
 */
public interface ILogFile {

    /**
     * Gives the stream that writes the file, opened (and the file emptied) on the first call. Every
     * call gives a view of the same stream; closing a view leaves the file open, {@link #close()}
     * closes it.
     * @return the stream
     * @throws IOException if the file cannot be opened
     */
    OutputStream getOutputStream() throws IOException;

    /**
     * @return true if the file is missing or holds no text
     * @throws IOException if the file cannot be read
     */
    boolean isEmpty() throws IOException;

    /**
     * @return the number of lines of the file; a last line without a line end counts
     * @throws IOException if the file cannot be read
     */
    long getLineCount() throws IOException;

    /**
     * @param startLine the number of lines to skip
     * @param lineCount the most lines to give
     * @return those lines, each ended by a line feed
     * @throws IOException if the file cannot be read
     */
    String getLines(long startLine, long lineCount) throws IOException;

    /**
     * Closes the stream that writes the file, if it was opened.
     * @throws IOException if the file cannot be written
     */
    void close() throws IOException;
}
