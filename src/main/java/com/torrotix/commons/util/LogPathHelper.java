package com.torrotix.commons.util;

import java.io.File;

/**
 * Says where the files of each command go: every NDC (a command's handle id) has its own folder
 * under the base folder named by the system property {@value #BASE_DIR_PROPERTY} (the working
 * folder's "logs" if unset), read at each call.
 */
public final class LogPathHelper {

    public static final String BASE_DIR_PROPERTY = LogPathHelper.class.getName() + ".baseDir";

    private static final LogPathHelper instance = new LogPathHelper();

    public static LogPathHelper getInstance() {
        return instance;
    }

    private LogPathHelper() {
    }

    private File getBaseDir() {
        return new File(System.getProperty(BASE_DIR_PROPERTY, "logs")).getAbsoluteFile();
    }

    /**
     * @return the path of the NDC's folder
     */
    public String getResolvedLogPathForNdc(String ndc) {
        return getDirForNdc(ndc).getPath();
    }

    public File getStdOutFileForNdc(String ndc) {
        return new File(getDirForNdc(ndc), "stdout.txt");
    }

    public File getStdErrFileForNdc(String ndc) {
        return new File(getDirForNdc(ndc), "stderr.txt");
    }

    /**
     * @return the file of the logging done under the NDC
     */
    public File getLogFileForNdc(String ndc) {
        return new File(getDirForNdc(ndc), "log.txt");
    }

    /**
     * @return the compressed file of the command's standard output and error together
     */
    public File getZippedLogFileForNdc(String ndc) {
        return new File(getDirForNdc(ndc), "output.txt.gz");
    }

    private File getDirForNdc(String ndc) {
        if (ndc == null) {
            throw new NullPointerException("ndc");
        }
        return new File(getBaseDir(), ndc);
    }
}
