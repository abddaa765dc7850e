package com.torrotix.devilfish.services.command;

import com.torrotix.devilfish.common.Handle;

import java.io.File;
import java.io.Serializable;

/**
 * Used for returning information about this command to the caller.
 * 
 */
public class CommandReceipt implements Serializable {
    private static final long serialVersionUID = 7124636221786119331L;

    /**
     * Only the handle is fixed at construction. The three files stay null until their setters are
     * called.
     */
    private Handle handle;

    private File stdOutFile;
    private File stdErrFile;
    private File logFile;

    /**
     * Creates a receipt for the command with the given handle.
     * @param handle The handle that represents this command.
     */
    public CommandReceipt(Handle handle) {
        this.handle=handle;
        this.stdOutFile = null;
        this.stdErrFile = null;
        logFile = null;
    }

    /**
     * @return The handle for this command. A unique identifier for this command.
     */
    public Handle getHandle() {
        return handle;
    }

    /**
     * @return The standard out file.
     */
    public File getStdOutFile() {
        return stdOutFile;
    }

    /**
     * Sets the standard out file.
     * @param stdOutFile The standard out file.
     */
    public void setStdOutFile(File stdOutFile) {
        this.stdOutFile = stdOutFile;
    }

    /**
     * @return The standard error file or the standard out file if they have been combined.
     */
    public File getStdErrFile() {
        // Returns whatever was last set. Nothing here falls back to the stdout file, so this is
        // null until setStdErrFile is called.
        return stdErrFile;
    }

    /**
     * Sets the standard err file.
     * @param stdErrFile The standard err file.
     */
    public void setStdErrFile(File stdErrFile) {
        this.stdErrFile = stdErrFile;
    }

    /**
     * @return The combined stdErr and stdOut log file.
     */
    public File getLogFile() {
        // Null until setLogFile is called.
        return logFile;
    }

    /**
     * Sets the combined log file.
     * @param logFile The combined log file.
     */
    public void setLogFile(File logFile) {
        this.logFile = logFile;
    }

}
