package com.torrotix.command;

/**
 * Thrown when a command fails to run, is aborted, or cannot be aborted.
 */
public class CommandException extends Exception {
    private static final long serialVersionUID = 1L;

    public CommandException(String message) {
        super(message);
    }

    public CommandException(String message, Throwable cause) {
        super(message, cause);
    }
}
