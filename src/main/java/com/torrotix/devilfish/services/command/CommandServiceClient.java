package com.torrotix.devilfish.services.command;

import com.torrotix.devilfish.common.InternalServiceException;

import java.io.File;
import java.io.IOException;

/**
 * Represents an endpoint that can send commands to an agent.
 * 
 * The following call flows are used in the communication process.
 * 
 * <pre>
 * Case 1 agent network is available:
 * 
 *   Client: CommandRequest                     ---------->   Agent
 *   Client:                                    <----------   Agent: CommandReceipt Issued
 *   Client: CommandReceipt                     ---------->   Agent: Initiates Command Execution
 *   Client: Initiates Command Monitoring Loop  ---------->   Agent: Non-Blocking Call Returns status
 *              (Monitoring Iterations...)      ---------->   Agent: Non-Blocking Call Returns more output content
 *   Client: Detects agent is done              ---------->   Agent: Non-Blocking Call Returns completion status
 *   Client: Requests serialized cmd result     ---------->   Agent: Returns serialized cmd result
 * 
 * Case 2 network is disconnected during monitoring phase
 * 
 *   Client: CommandRequest                        ---------->   Agent
 *   Client:                                       <----------   Agent: CommandReceipt Issued
 *   Client: CommandReceipt                        ---------->   Agent: Initiates Command Execution
 *   Client: Begins Command Monitoring Loop        ---------->   Agent: Non-Blocking Call Returns status
 *   Client: Monitoring Fails                      <x----------  Agent
 *             Network reconnects
 *   Agent may tunnel out pending output content   ---------->   Client
 *             (Further monitoring iterations...)  ---------->   Agent: Non-Blocking Call Returns more output content
 *   Client: Detects agent is done                 ---------->   Agent: Non-Blocking Call Returns completion status
 *   Client: Requests serialized cmd result        ---------->   Agent: Returns serialized cmd result
 * 
 * Case 3 network is disconnected and agent finishes the command without the client.
 * 
 *   Case 1 applies, followed by the next set...
 * 
 *   Client: Requests serialized cmd result            ----x
 *              (Client shutdown then restarts)        
 *   Client: CommandReceipt recovered from disk        ---------->   Agent: Requests status of command
 *                                                     ---------->   Agent: Detects Command Complete
 *                                                     ---------->   Agent: Returns FILE HANDLE to serialized content
 * 
 *   For large files, we must avoid communication retry issues
 *   
 *   Request file size + parts required + part size
 *   Iterate part requests
 *   
 *   For small serialized data, most of the above can be skipped!
 *   So, the agent must make a decision about whether to send a file handle or serialized data...
 * </pre>
 */
public abstract class CommandServiceClient {

    /**
     * Sends an asynchronous command request to an agent.  The caller must
     * keep the returned CommandReceipt in order to monitor the command's results.
     * @param request request
     * @return receipt, or null if no receipt can be given.
     * @throws IOException if communication problems occur that prevent any part of the
     *          operation from completing.
     * @throws InternalServiceException
     */
    public abstract CommandReceipt execute(CommandRequest request) 
        throws IOException, InternalServiceException;

    /**
     * Executes a command request and waits for its completion.
     * @param request command request.  Must not be null.
     * @return command info object, or null if no result was provided.
     * @throws IOException if communication problems occur that prevent any part of the
     *          operation from completing.
     * @throws InternalServiceException 
     */
    public abstract CommandInfo executeAndWait(CommandRequest request)
        throws IOException, InternalServiceException;

    /**
     * Executes a command request and waits for its completion.
     * @param request request
     * @param callback callback to be invoked if/when the receipt is returned by the remote
     * enpoint.
     * @return command info object, or null if no result was provided.
     * @throws IOException if communication problems occur that prevent any part of the
     *          operation from completing.
     * @throws InternalServiceException 
     */
    public abstract CommandInfo executeAndWait(
        CommandRequest request, CommandReceiptCallback callback
    ) throws IOException, InternalServiceException;

    /**
     * Monitors the command identified by the CommandReceipt.
     * @param receipt receipt to be used for monitoring
     * @return monitor info
     * @throws IOException  if communication problems occur
     * @throws InternalServiceException 
     */
    public abstract CommandInfo recoverExecution(CommandReceipt receipt)
        throws IOException, InternalServiceException;

    /**
     * Aborts the command request
     * @param commandRequest request
     * @throws IOException if thrown by the implementation
     * @throws InternalServiceException 
     */
    public abstract void abort(CommandRequest commandRequest)
        throws IOException, InternalServiceException;

    /**
     * Returns the number of lines for the String content of the ILogFile on the service endpoint
     * @param receipt the command receipt
     * @param file the ILogFile to read from the service endpoint
     * @return the number of lines in the log file
     * @throws IOException if the file cannot be read
     * @throws InternalServiceException 
     */
    public abstract long getILogFileLineCount(CommandReceipt receipt, File file)
        throws IOException, InternalServiceException;
    
    /**
     * Returns the specified ILogFile's content string on the service endpoint
     * @param receipt the command receipt
     * @param file the ILogFile to read from the service endpoint
     * @param startLine the beginning line offset
     * @param lineCount the number of lines to read back
     * @return the specified ILogFile's content string on the service endpoint
     * @throws IOException if the file cannot be read
     * @throws InternalServiceException 
     */
    public abstract String getILogFileLines(CommandReceipt receipt, File file, long startLine, long lineCount)
        throws IOException, InternalServiceException;    
}
