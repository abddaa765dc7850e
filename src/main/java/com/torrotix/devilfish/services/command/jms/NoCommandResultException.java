/*
 * Unchecked exception raised when a command's result cannot be found. Because it extends
 * IllegalStateException, it needs no throws clause. The cause-only constructor keeps the default
 * message and attaches the cause through initCause.
 */
package com.torrotix.devilfish.services.command.jms;

/**
 * Thrown when the agent could not locate the result of a command.
 */
public class NoCommandResultException
extends IllegalStateException {
    private static final long serialVersionUID = 1L;

    public NoCommandResultException() {
        this("Unable to recover the command: "
            + "the agent could not locate the command result.");
    }

    public NoCommandResultException(String message) {
        super(message);
    }

    public NoCommandResultException(String message, Throwable cause) {
        super(message, cause);
    }

    public NoCommandResultException(Throwable cause) {
        this();
        initCause(cause);
    }
}
