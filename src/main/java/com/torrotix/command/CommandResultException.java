package com.torrotix.command;

/**
 * Thrown by the post-processing of a command whose result must count as failed although the
 * command itself returned normally.
 */
public class CommandResultException extends CommandException {
    private static final long serialVersionUID = 1L;

    public CommandResultException(String message, Throwable cause) {
        super(message, cause);
    }
}
