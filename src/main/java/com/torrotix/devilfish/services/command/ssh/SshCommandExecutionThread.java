package com.torrotix.devilfish.services.command.ssh;

import com.torrotix.command.Command;
import com.torrotix.command.CommandException;
import com.torrotix.devilfish.services.command.CommandExecutionThread;
import com.torrotix.devilfish.services.command.CommandInfo;
import com.torrotix.devilfish.services.command.CommandResult;

import org.apache.log4j.Logger;

/**
 * Base class for use with the CommandService. It is passed a
 * {@link com.torrotix.command.Command}.
 */
public abstract class SshCommandExecutionThread extends CommandExecutionThread {
    /** logging. */
    private static final Logger log =
        Logger.getLogger(SshCommandExecutionThread.class);


    /**
     * CTOR.
     * @param name thread name.
     * @param ndc ndc for logging.
     * @param info command information.
     */
    public SshCommandExecutionThread(String name, String ndc, CommandInfo info) {
        super(name, ndc, info);
    }


    /**
     * @see java.lang.Runnable#run()
     */
    @Override
    public void run() {
        // Set only after replaceCommand returns, so a failed substitution records its failure and
        // the base run never starts.
        boolean shouldRun = false;

        try {
            // The replaced command is stored in the field before the base run.
            this.command = replaceCommand(this.command);
            shouldRun = true;

        } catch (Throwable t) {
            // Catches any Throwable, Errors included. The failure is stored as the command's
            // result instead of ending the thread with an exception.
            log.error(t.getMessage(), t);

            CommandResult result = new CommandResult(t);
            this.info.setResult(result);
        }

        if (shouldRun) {
            super.run();
        }
    }


    /**
     * A place where additional substitutions, etc, can be performed on the command.
     * @param cmd incoming command.
     * @return new command.
     * @throws CommandException
     */
    protected abstract Command replaceCommand(Command cmd) throws CommandException;
}
