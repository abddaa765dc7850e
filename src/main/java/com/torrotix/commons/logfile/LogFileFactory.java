package com.torrotix.commons.logfile;

import java.io.File;

/**
 * Gives the {@link ILogFile} for a file by its name: a name ending in ".gz" is a gzip-compressed
 * log, any other plain text.
 */
public final class LogFileFactory {

    public static final String ZIPPED_SUFFIX = ".gz";

    public static ILogFile getInstance(File file) {
        ILogFile result;
        if (file.getName().endsWith(ZIPPED_SUFFIX)) {
            result = new ZippedLogFile(file);
        } else {
            result = new PlainLogFile(file);
        }
        return result;
    }

    private LogFileFactory() {
    }
}
