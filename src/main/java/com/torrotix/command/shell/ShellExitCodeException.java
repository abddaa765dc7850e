package com.torrotix.command.shell;

import com.torrotix.command.CommandResultException;

/**
 * A command result that failed on the exit code of its process; the exit code travels with it.
 */
public class ShellExitCodeException extends CommandResultException {
    private static final long serialVersionUID = 1L;

    private final int exitCode;

    public ShellExitCodeException(int exitCode, String message, Throwable cause) {
        super(message, cause);
        this.exitCode = exitCode;
    }

    public int getExitCode() {
        return exitCode;
    }
}
