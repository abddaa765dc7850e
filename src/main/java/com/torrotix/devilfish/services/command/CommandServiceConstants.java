package com.torrotix.devilfish.services.command;

public interface CommandServiceConstants {

    /**
     * Name of the command service
     */
    public static final String SERVICE_NAME = "Command";
    
    /**
     * Note that these two values equal their own constant names, unlike the short names below.
     */
    public static final String EXECUTE_AND_WAIT_COMMAND_NAME = "EXECUTE_AND_WAIT_COMMAND_NAME";
    public static final String RECOVER_JOB_CONNECTION_COMMAND_NAME = "RECOVER_JOB_CONNECTION_COMMAND_NAME";
    
    /**
     * Name of the command that executes a command.
     */
    public static final String EXECUTE_COMMAND_NAME = "EXECUTE";
    
    /**
     * Name of the command that aborts a command.
     */
    public static final String ABORT_COMMAND_NAME = "ABORT";
    
    /**
     * Name of the command that returns the number of lines in an ILogFile.
     */
    public static final String ILOGFILE_GET_LINE_COUNT = "ILOGFILE_GET_LINE_COUNT";
    
    /**
     * Name of the command that returns a partial dump of ILogFile contents.
     */
    public static final String ILOGFILE_GET_LINES = "ILOGFILE_GET_LINES";
}
