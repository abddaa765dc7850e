package com.torrotix.sshclient;

import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

import java.io.OutputStream;

import org.apache.log4j.Logger;

/**
 * Runs one command on a connected SSH session and copies what it writes to the given streams.
 */
public class ExecCommand {
    private static final Logger log = Logger.getLogger(ExecCommand.class);

    /** How often to look whether the command has ended. */
    private static final long POLL_MILLIS = 20;

    private final String command;
    private final OutputStream out;
    private final OutputStream err;

    /**
     * @param command the command line to run on the remote host
     * @param out receives the command's standard output; left open
     * @param err receives the command's standard error; left open
     */
    public ExecCommand(String command, OutputStream out, OutputStream err) {
        this.command = command;
        this.out = out;
        this.err = err;
    }

    /**
     * Runs the command on the session's exec channel and waits until it ends.
     *
     * @return the command's exit code
     */
    public int exec(Session session) throws JSchException, InterruptedException {
        ChannelExec channel = (ChannelExec) session.openChannel("exec");
        try {
            channel.setCommand(command);
            channel.setInputStream(null);
            channel.setOutputStream(out, true);
            channel.setErrStream(err, true);
            log.debug("Running: " + command);
            channel.connect();
            while (!channel.isClosed()) {
                Thread.sleep(POLL_MILLIS);
            }
            int exitCode = channel.getExitStatus();
            log.debug("Exit code " + exitCode + ": " + command);
            return exitCode;
        }
        finally {
            channel.disconnect();
        }
    }
}
