package com.torrotix.devilfish.services.temp;

import java.io.File;
import java.io.IOException;

/**
 * Makes temporary files in the directory named by the system property <code>java.io.tmpdir</code>.
 * The caller deletes them.
 */
public class TempFileService {
    private static final TempFileService instance = new TempFileService();

    public static TempFileService getInstance() {
        return instance;
    }

    /**
     * Creates a new empty file whose name starts with the prefix and ends with the suffix.
     */
    public File createTempFile(String prefix, String suffix) throws IOException {
        return File.createTempFile(prefix, suffix);
    }
}
