package com.torrotix.testsupport;

import com.torrotix.command.Command;
import com.torrotix.command.CommandException;

import java.util.concurrent.CountDownLatch;

import org.apache.log4j.Logger;

/**
 * A command for tests: writes "out MODE" and "err MODE", logs "logged MODE", then by its mode
 * throws ("throw"), ends with exit code 3 ("exit"), or runs until aborted, 10 s at most
 * ("wait", counting {@link #started} down first); returns "value MODE".
 */
public class TestCommand extends Command {
    private static final long serialVersionUID = 1L;
    private static final Logger log = Logger.getLogger(TestCommand.class);

    /** Counted down by a "wait" command once it runs. */
    public static volatile CountDownLatch started = new CountDownLatch(1);

    public final String mode;

    public TestCommand(String mode) {
        this.mode = mode;
    }

    @Override
    public Object execute() throws CommandException {
        getStandardOut().println("out " + mode);
        getStandardErr().println("err " + mode);
        log.info("logged " + mode);
        if (mode.equals("throw")) {
            throw new IllegalStateException("boom");
        } else if (mode.equals("exit")) {
            setExitCode(3);
        } else if (mode.equals("wait")) {
            started.countDown();
            long end = System.currentTimeMillis() + 10000;
            try {
                while (!isAborted() && System.currentTimeMillis() < end) {
                    Thread.sleep(10);
                }
            } catch (InterruptedException e) {
                throw new CommandException("interrupted", e);
            }
        }
        return "value " + mode;
    }
}
