package com.torrotix.command;

import com.torrotix.command.shell.ShellExitCodeException;
import com.torrotix.devilfish.services.command.CommandResult;

/**
 * The post-processing step of a command that ran without an exception: decides whether its result
 * counts as failed.
 */
public class CommandPostProcessScriptRunner {

    /**
     * @param command the command that ran
     * @param result its result
     * @throws CommandResultException a {@link ShellExitCodeException} carrying the exit code when
     *          the command ended with a non-zero exit code
     */
    public void postProcessResult(Command command, CommandResult result) throws CommandResultException {
        int exitCode = result.getExitCode();
        if (exitCode != 0) {
            throw new ShellExitCodeException(exitCode, "Command exited with code " + exitCode, null);
        }
    }
}
