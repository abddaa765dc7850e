package com.torrotix.commons.util.logging;

import com.torrotix.commons.util.LogPathHelper;
import com.torrotix.devilfish.common.NdcUtils;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.FileAppender;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.spi.LoggingEvent;

/**
 * One appender on the root logger that writes each logging event whose NDC starts with a
 * registered NDC into that NDC's own log file ({@link LogPathHelper#getLogFileForNdc(String)}), so
 * that what a command logs on its thread lands in the command's log file.
 */
public class MultiFileAppender extends AppenderSkeleton {
    private static final Logger log = Logger.getLogger(MultiFileAppender.class);

    private static final String NAME = MultiFileAppender.class.getName();
    private static final String PATTERN = "%d{ISO8601} %-5p [%t] %c - %m%n";
    private static final MultiFileAppender instance = new MultiFileAppender();

    /**
     * Starts writing the events logged under the NDC to its log file, appending to the file. A
     * failure is logged; the command then runs without its log file.
     * @param ndc the NDC
     */
    public static void createAppenderForNdc(String ndc) {
        Logger root = Logger.getRootLogger();
        // the root logger's own lock, which logging takes before this appender's
        synchronized (root) {
            if (root.getAppender(NAME) == null) {
                root.addAppender(instance);
            }
        }
        String path = LogPathHelper.getInstance().getLogFileForNdc(ndc).getPath();
        try {
            FileAppender appender = new FileAppender(instance.getLayout(), path, true);
            appender.setName(NAME + "." + ndc);
            FileAppender old = instance.appenders.put(ndc, appender);
            if (old != null) {
                close(old);
            }
        } catch (IOException e) {
            log.error("Unable to open log file " + path + ": " + e, e);
        }
    }

    /**
     * Stops writing the events logged under the NDC and closes its log file.
     * @param ndc the NDC
     */
    public static void closeAppenderForNdc(String ndc) {
        FileAppender appender = instance.appenders.remove(ndc);
        if (appender != null) {
            close(appender);
        }
    }

    private static void close(FileAppender appender) {
        // taken under the lock of doAppend, so no event is being written to it meanwhile
        synchronized (instance) {
            appender.close();
        }
    }

    private final Map<String, FileAppender> appenders = new ConcurrentHashMap<String, FileAppender>();

    private MultiFileAppender() {
        setName(NAME);
        setLayout(new PatternLayout(PATTERN));
    }

    @Override
    protected void append(LoggingEvent event) {
        String head = NdcUtils.head(event.getNDC());
        if (head != null) {
            FileAppender appender = appenders.get(head);
            if (appender != null) {
                appender.doAppend(event);
            }
        }
    }

    public boolean requiresLayout() {
        return true;
    }

    public void close() {
        for (String ndc : appenders.keySet()) {
            closeAppenderForNdc(ndc);
        }
    }
}
