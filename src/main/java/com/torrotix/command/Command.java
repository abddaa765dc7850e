package com.torrotix.command;

import java.io.PrintStream;
import java.io.Serializable;
import java.net.URL;

/**
 * A unit of work that an agent runs for its caller. The caller hands in a subclass that implements
 * {@link #execute()}; the agent gives it its standard output and error streams before it runs.
 * A subclass that can stop its work early overrides {@link #abort()} and calls it too.
 */
public abstract class Command implements Serializable {
    private static final long serialVersionUID = 1L;

    private transient PrintStream standardOut;
    private transient PrintStream standardErr;
    private volatile boolean aborted;
    private int exitCode;
    private URL logSubmissionUrl;
    private String authTokenHeaderName;
    private String authToken;

    /**
     * Runs the command.
     * @return the command's value
     * @throws CommandException if the command fails
     */
    public abstract Object execute() throws CommandException;

    /**
     * Marks the command aborted; {@link #execute()} should stop as soon as it sees this.
     * @throws CommandException if the command cannot be aborted
     */
    public void abort() throws CommandException {
        aborted = true;
    }

    public boolean isAborted() {
        return aborted;
    }

    public int getExitCode() {
        return exitCode;
    }

    protected void setExitCode(int exitCode) {
        this.exitCode = exitCode;
    }

    protected PrintStream getStandardOut() {
        return standardOut;
    }

    public void setStandardOut(PrintStream standardOut) {
        this.standardOut = standardOut;
    }

    protected PrintStream getStandardErr() {
        return standardErr;
    }

    public void setStandardErr(PrintStream standardErr) {
        this.standardErr = standardErr;
    }

    /**
     * @return where the agent posts the command's log files when it ends, or null for nowhere
     */
    public URL getLogSubmissionUrl() {
        return logSubmissionUrl;
    }

    public void setLogSubmissionUrl(URL logSubmissionUrl) {
        this.logSubmissionUrl = logSubmissionUrl;
    }

    /**
     * @return the name of the HTTP header that carries {@link #getAuthToken()} in the log upload
     */
    public String getAuthTokenHeaderName() {
        return authTokenHeaderName;
    }

    public void setAuthTokenHeaderName(String authTokenHeaderName) {
        this.authTokenHeaderName = authTokenHeaderName;
    }

    public String getAuthToken() {
        return authToken;
    }

    public void setAuthToken(String authToken) {
        this.authToken = authToken;
    }
}
