package com.torrotix.commons.util;

import java.io.InterruptedIOException;
import java.nio.channels.ClosedByInterruptException;

/**
 * Exception utilities.
 */
public final class Exceptions {

    /**
     * @return true if the throwable or one of its causes tells of an interruption
     */
    public static boolean isCauseInterruption(Throwable t) {
        for (Throwable cause = t; cause != null; cause = cause.getCause()) {
            if (cause instanceof InterruptedException
                    || cause instanceof InterruptedIOException
                    || cause instanceof ClosedByInterruptException) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return the last cause in the throwable's chain, or the throwable itself
     */
    public static Throwable getRootCause(Throwable t) {
        Throwable result = t;
        while (result.getCause() != null && result.getCause() != result) {
            result = result.getCause();
        }
        return result;
    }

    /**
     * Throws the throwable as it is if it is unchecked, else wrapped in a RuntimeException.
     */
    public static void throwIt(Throwable t) {
        if (t instanceof RuntimeException) {
            throw (RuntimeException) t;
        }
        if (t instanceof Error) {
            throw (Error) t;
        }
        throw new RuntimeException(t);
    }

    private Exceptions() {
    }
}
