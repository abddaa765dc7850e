package com.torrotix.devilfish.services.command;

import com.torrotix.command.Command;
import com.torrotix.command.CommandException;
import com.torrotix.command.CommandPostProcessScriptRunner;
import com.torrotix.command.CommandResultException;
import com.torrotix.commons.logfile.AbstractLogFile;
import com.torrotix.commons.logfile.ILogFile;
import com.torrotix.commons.logfile.LogFileFactory;
import com.torrotix.commons.logfile.io.SplittingOutputStream;
import com.torrotix.commons.services.event.Event;
import com.torrotix.commons.services.event.JMSEventService;
import com.torrotix.commons.util.IO;
import com.torrotix.commons.util.LogPathHelper;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Date;

import org.apache.log4j.Logger;
import org.apache.log4j.NDC;
import org.codehaus.jettison.json.JSONObject;

/**
 * This is the main working point for command execution.  In this thread the
 * command is run and streams are setup.  If the request's
 * <code>combineStdOutAndErr</code> is set to true standard out and standard
 * error will be combined into a single stream.
 * 
 */
public class CommandExecutionThread extends Thread {
    private static final Logger log = Logger.getLogger(CommandExecutionThread.class);
    /**
     * The system property name is this class name followed by ".flushDelay".
     */
    private static final String FLUSH_DELAY_KEY = CommandExecutionThread.class.getName() 
            + ".flushDelay";

    protected final CommandInfo info;
    protected final String ndc;
    protected final CommandRequest request;
    protected Command command;

    protected PrintStream stdOutSink;
    protected File stdOutFile;

    protected PrintStream stdErrSink;
    protected File stdErrFile;

    /**
     * Pulls command information out of the commandInfo object and gets the thread ready to run.
     * @param name The name of the thread.
     * @param ndc The ndc used to associate the thread with a particular pool thread.
     * @param info The command information.
     */
    public CommandExecutionThread(String name, String ndc, CommandInfo info) {
        // Every reference that run() dereferences is checked here, so a bad CommandInfo fails at
        // construction rather than inside the thread.
        super(name);
        if (ndc == null) {
            throw new NullPointerException("ndc");
        }
        if (info == null) {
            throw new NullPointerException("info");
        }

        this.ndc = ndc;
        this.info = info;
        this.request = info.getCommandRequest();
        if (request == null) {
            throw new IllegalArgumentException("CommandInfo has no CommandRequest");
        }
        command = request.getCommand();
        if (command == null) {
            throw new IllegalArgumentException("CommandInfo's CommandRequest has no Command");
        }
    }

    /**
     * @return The CommandInfo that contains all of the information concerning this command.
     */
    public CommandInfo getInfo() {
        return info;
    }

    /**
     * Executes the command. Sets up streams and then proceeds to execution, the
     * post process, and final clean up.
     */
    @Override
    public void run() {
        // run() always ends by storing a result and an end time. Every failure below is caught and
        // turned into a CommandResult.
        info.setStartTime(new Date());

        CommandResult result;
        // The NDC tags this thread's log output. NDC.remove() in the finally drops this thread's
        // whole NDC stack.
        NDC.push(ndc);
        try {
            // The log file is opened before the sinks because both sinks also write into it. If
            // this throws, the outer catch records the failure and no log file is closed.
            ILogFile logFile = getCommandLogFile();
            try {
                try {
                    if (log.isDebugEnabled()) {
                        log.debug("Setting up stdout sink");
                    }
                    setupStdOutSink(logFile);
                    if (log.isDebugEnabled()) {
                        log.debug("Setting up stderr sink");
                    }
                    setupStdErrSink(logFile);
                    if (log.isDebugEnabled()) {
                        log.debug("Starting command");
                    }
                    Object value = command.execute();
                    if (log.isDebugEnabled()) {
                        log.debug("Command complete");
                    }
                    result = new CommandResult(value);
                    result.setExitCode(command.getExitCode());
                }
                catch (Throwable t) {
                    // Any Throwable, Errors included, becomes a failed result instead of ending
                    // the thread.
                    log.error(t.getMessage(), t);
                    result = new CommandResult(t);
                }
                // An aborted command is reported as failed even when execute() returned normally.
                // An exception that is already present is kept.
                if (command.isAborted()) {
                    if (!result.hasException()) {
                        result.setException(new CommandException("Command was aborted"));
                    }
                }
                // The sinks are closed before the log file so that their buffered output reaches
                // the log file before it is closed.
                close(stdOutSink);
                close(stdErrSink);
            }
            finally {
                close(logFile);
            }
            // The file references are set before post-processing so the script can use them. The
            // cast assumes the factory returns an AbstractLogFile. Otherwise the outer catch
            // records the ClassCastException.
            result.setZippedLogFile(((AbstractLogFile) logFile).getFile());
            result.setStdOutFile(stdOutFile);
            result.setStdErrFile(stdErrFile);
            // Post-processing runs only for a command that succeeded.
            if (!result.hasException()) {
                // perform postProcessScript if there was no exception
                try {
                    if (log.isDebugEnabled()) {
                        log.debug("Starting post-processing of command");
                    }
                    result = postProcessResult(command, result);
                    if (log.isDebugEnabled()) {
                        log.debug("Done post-processing");
                    }
                }
                catch (Throwable t) {
                    log.error("Error during post-processing: " + t.getMessage(), t);
                    result = new CommandResult(t);
                }
            }
            // These are set again because a post-processing failure replaces the result with a
            // fresh one that has no file references.
            result.setZippedLogFile(((AbstractLogFile) logFile).getFile());
            result.setStdOutFile(stdOutFile);
            result.setStdErrFile(stdErrFile);
        }
        catch (Throwable t) {
            log.error(t.getMessage(), t);
            result = new CommandResult(t);
        }
        finally {
            NDC.remove();
        }

        final CommandRequest request = info.getCommandRequest();

        // Send a command complete message.
        if (request.isReturnEvent()) {
            // If publishing the event fails, the stored result becomes the delivery error and the
            // command's own outcome is replaced.
            try {
                JMSEventService resultEventService = 
                    new JMSEventService(request.getReturnJmsUrl(), null, request.getReturnJmsTopic());
                resultEventService.start();
                JSONObject eventProperties = new JSONObject();
                eventProperties.put("commandResult", result);
                Event commandFinishedEvent = new Event(eventProperties);
                resultEventService.sendEvent(commandFinishedEvent);
            }
            catch (Throwable t) {
                log.error(t.getMessage(), t);
                result = new CommandResult(t);
            }
        }

        info.setResult(result);
        info.setEndTime(new Date());
    }

    /**
     * @return The NDC used for associating this command with a pool thread.
     */
    public String getNdc() {
        return ndc;
    }

    /**
     * Aborts the command execution.
     */
    public void abort() {
        // A failed abort is only logged. run() still sees isAborted() and records the abort.
        try {
            command.abort();
        }
        catch (CommandException e) {
            log.error("Exception during command abort", e);
        }
    }

    /**
     * Runs the post processing script on the result.
     * @param command The command that was just run.
     * @param commandResult The commandResult from the run.
     * @return The new command result.
     */
    protected CommandResult postProcessResult(Command command, CommandResult commandResult) {
        // The same result object is returned unless the script raises CommandResultException. Any
        // other Throwable propagates to the catch in run().
        CommandResult result = commandResult;

        CommandPostProcessScriptRunner scriptRunner = new CommandPostProcessScriptRunner();
        try {
            scriptRunner.postProcessResult(command, commandResult);
        }
        catch (CommandResultException e) {
            result = new CommandResult(e);
        }

        return result;
    }

    /**
     * Reads the NDC and determines where the command log file will be.
     * @return The log file that will contain the log information.
     * @throws IOException If there is a problem reading the log file.
     */
    protected ILogFile getCommandLogFile() throws IOException {
        // Paths are derived from the ndc, so each ndc has its own zipped log, stdout and stderr
        // files.
        File rawLogFile = LogPathHelper.getInstance().getZippedLogFileForNdc(ndc);
        return LogFileFactory.getInstance(rawLogFile);
    }

    /**
     * Splits the output into file and log file.
     * @param logFile The log file output stream.
     * @throws IOException If there is a problem writing to the log file.
     */
    protected void setupStdOutSink(ILogFile logFile) throws IOException {
        if (logFile == null) {
            throw new IllegalArgumentException("The parameter logFile must be non-null.");
        }
        stdOutFile = LogPathHelper.getInstance().getStdOutFileForNdc(ndc);
        // Standard out is written both to its own file and to the zipped log.
        OutputStream temp = new SplittingOutputStream(IO.openOutput(stdOutFile),
                logFile.getOutputStream());
        stdOutSink = TimedFlushPrintStream.create(temp, getFlushDelay());

        command.setStandardOut(stdOutSink);
    }

    /**
     * Hooks up the command's standard error, either to the standard out sink or
     * split into its own file and the log file.
     * @param logFile The log file.
     * @throws IOException If there is a problem writing to the log file.
     */
    protected void setupStdErrSink(ILogFile logFile) throws IOException {
        if (logFile == null) {
            throw new IllegalArgumentException("The parameter logFile must be non-null.");
        }

        // When the streams are combined, stderr shares the stdout sink and file, so the result
        // reports the same file for both.
        if (request.getCombineStdOutAndErr()) {
            this.stdErrFile = stdOutFile;
            this.stdErrSink = stdOutSink;
            command.setStandardErr(stdErrSink);
        }
        else {
            // Setup stdErr to the error file
            File errFile = LogPathHelper.getInstance().getStdErrFileForNdc(ndc);
            // Like stdout, stderr goes both to its own file and to the zipped log.
            OutputStream temp = new SplittingOutputStream(IO.openOutput(errFile),
                    logFile.getOutputStream());
            this.stdErrFile = errFile;
            this.stdErrSink = TimedFlushPrintStream.create(temp, getFlushDelay());
            command.setStandardErr(stdErrSink);
        }
    }

    /**
     * Closes the log file.
     * @param logFile The open log file.
     */
    protected void close(ILogFile logFile) {
        // Close failures are logged but not thrown, so run() still builds and stores a result.
        if (logFile != null) {
            try {
                logFile.close();
            }
            catch (Exception e) {
                log.warn("Unable to close log file: " + e.getMessage(), e);
            }
        }
    }

    /**
     * Closes the print stream.
     * @param stream The open print stream.
     */
    protected void close(PrintStream stream) {
        IO.close(stream);
    }

    private long getFlushDelay() {
        // Long.getLong returns 5000 when the property is absent or cannot be parsed as a long.
        return Long.getLong(FLUSH_DELAY_KEY, 5000);
    }
}
