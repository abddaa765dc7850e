/*
 * Sends command-service requests to one endpoint over a message transport and turns the replies
 * into receipts, command info and log data. Starting a command sends an ExecuteRequest and returns
 * its receipt. Waiting then polls with GetResultRequest messages, each bounded by
 * commandResultTimeout, until a reply reports the command done. Abort is sent without waiting for
 * a reply. Log queries use the receipt's handle to ask for a line count or a chunk of lines.
 */
package com.torrotix.devilfish.services.command.jms;

import com.torrotix.devilfish.client.ServiceEndpoint;
import com.torrotix.devilfish.common.Handle;
import com.torrotix.devilfish.common.InternalServiceException;
import com.torrotix.devilfish.server.jms.ServiceReply;
import com.torrotix.devilfish.services.command.CommandInfo;
import com.torrotix.devilfish.services.command.CommandReceipt;
import com.torrotix.devilfish.services.command.CommandReceiptCallback;
import com.torrotix.devilfish.services.command.CommandRequest;
import com.torrotix.devilfish.services.command.CommandServiceClient;
import com.torrotix.devilfish.services.jms.MessageService;
import com.torrotix.devilfish.services.jms.ReplyTimeoutException;
import com.torrotix.devilfish.services.jms.ServiceRequestSender;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.Logger;

class JmsCommandServiceClient extends CommandServiceClient {
    
    /**
     * The warning threshold in milliseconds, 5000 by default, is read from a system property named
     * by the class name followed directly by "Protocol.timeoutWarningEpsilon", with no dot between
     * them.
     */
    private static final long TIMEOUT_WARNING_EPSILON = Long.getLong(
            JmsCommandServiceClient.class.getName() + 
            "Protocol.timeoutWarningEpsilon", 5 * 1000);

    private static final Logger log =
            Logger.getLogger(JmsCommandServiceClient.class);

    private final MessageService transport;
    private final ServiceEndpoint endpoint;
    private final long commandResultTimeout;
    private final int maxCommandResultRetries;
    private final ServiceRequestSender requestSender = new ServiceRequestSender();

    JmsCommandServiceClient(MessageService transport, ServiceEndpoint endpoint,
            long commandResultTimeout, int maxCommandResultRetries) {
        if (transport == null) {
            throw new NullPointerException("transport");
        }
        if (endpoint == null) {
            throw new NullPointerException("endpoint");
        }
        // The timeout must be positive because it bounds every result poll. A retry limit of 0 is
        // allowed and means the poll is retried without end.
        if (commandResultTimeout <= 0) {
            throw new IllegalArgumentException("commandResultTimeout");
        }
        if (maxCommandResultRetries < 0) {
            throw new IllegalArgumentException("maxCommandResultRetries");
        }
        this.transport = transport;
        this.endpoint = endpoint;
        this.commandResultTimeout = commandResultTimeout;
        this.maxCommandResultRetries = maxCommandResultRetries;
    }

    @Override
    public CommandReceipt execute(CommandRequest request)
            throws IOException, InternalServiceException {
        return executeCommand(request, null);
    }

    @Override
    public CommandInfo executeAndWait(CommandRequest request)
            throws IOException, InternalServiceException {
        return executeAndWait(request, null);
    }

    @Override
    public void abort(CommandRequest request)
            throws IOException, InternalServiceException {
        // Fire-and-forget: abort returns once the message is sent and does not confirm that the
        // command stopped.
        AbortRequest abortRequest = new AbortRequest(request);
        sendWithNoReply(abortRequest);
    }

    @Override
    public CommandInfo executeAndWait(CommandRequest request,
            CommandReceiptCallback callback)
    throws IOException, InternalServiceException {
        // The callback gets the receipt before polling begins, so a caller can keep the handle and
        // later call recoverExecution if this wait fails.
        CommandReceipt receipt = executeCommand(request, callback);
        return recoverExecution(receipt);
    }

    @Override
    public long getILogFileLineCount(CommandReceipt receipt, File file)
            throws IOException, InternalServiceException {
        // The receipt must be non-null. Only its handle identifies the command to the remote side.
        Handle handle = receipt.getHandle();
        GetLogLineCountRequest lineCountRequest =
                new GetLogLineCountRequest(handle, file);
        GetLogLineCountReply reply =
                (GetLogLineCountReply) send(lineCountRequest);
        return reply.getCount();
    }

    @Override
    public String getILogFileLines(CommandReceipt receipt, File file,
            long startLine, long lineCount) throws IOException, InternalServiceException {
        Handle handle = receipt.getHandle();
        GetLogChunkRequest chunkRequest =
                new GetLogChunkRequest(handle, file, startLine, lineCount);
        GetLogChunkReply reply =
                (GetLogChunkReply) send(chunkRequest);
        return reply.getChunk();
    }

    @Override
    public CommandInfo recoverExecution(CommandReceipt receipt)
            throws IOException, InternalServiceException {
        int tryCount = 0;
        CommandInfo info = null;
        long start = System.currentTimeMillis();

        try {
            // The loop ends only when a reply reports COMMAND_DONE. A NO_RESULT reply throws
            // NoCommandResultException, which neither catch block handles, so it ends the wait at
            // once.
            while (info == null) {
                tryCount++;
                try {
                    info = sendGetResultRequest(receipt);
                    // A reply that arrives, even one saying the command is still running, resets
                    // the counter. The limit therefore counts only consecutive timeouts.
                    tryCount = 0;
                } catch (ReplyTimeoutException e) {
                    // retry the command result request.
                    // if maxCommandResultRetries is 0, retry forever.
                    if (maxCommandResultRetries > 0
                            && tryCount >= maxCommandResultRetries) {
                        // For example, with a 30000 ms timeout and a limit of 3, the third timeout
                        // in a row throws here after about 90 s of waiting.
                        throw new GetResultReplyTimeoutException(tryCount,
                                commandResultTimeout, e);
                    }
                    if (log.isDebugEnabled()) {
                        log.debug("GetResultRequest timed out; retrying");
                    }
                }
            }
            return info;

        } catch (GetResultReplyTimeoutException e) {
            // warn when the measured wait disagrees with the reported one
            long actualDuration = System.currentTimeMillis() - start;
            // The reported wait is tries times timeout, for example 3 × 30000 = 90000 ms. If 97000
            // ms were measured since the first poll, the 7000 ms gap exceeds the default 5000 ms
            // threshold and a warning is logged.
            long reportedDuration = e.getTries() * e.getTimeout();
            if (Math.abs(reportedDuration - actualDuration)
                    > TIMEOUT_WARNING_EPSILON) {
                log.warn("Possible timekeeping error: difference between "
                        + "reported and actual timeout is greater than epsilon:"
                        + "\nreported " + reportedDuration + "ms, "
                        + "actual " + actualDuration + "ms, "
                        + "epsilon " + TIMEOUT_WARNING_EPSILON + "ms");
            }
            // The warning only adds a log entry. The same exception still reaches the caller.
            throw e;
        }
    }

    private void sendWithNoReply(CommandServiceRequest request)
    throws InternalServiceException, IOException {
        transport.sendWithNoReply(request, endpoint);
    }

    private ServiceReply send(CommandServiceRequest request)
    throws InternalServiceException, IOException {
        // This path goes through the shared ServiceRequestSender with no explicit timeout. Result
        // polls use the overload below.
        return requestSender.send(transport, endpoint, request);
    }

    private ServiceReply send(CommandServiceRequest request, long timeout)
    throws InternalServiceException, IOException {
        ServiceReply reply = transport.send(request, endpoint, timeout);
        // replayException runs before the reply is returned. Anything it raises reaches
        // recoverExecution, where only ReplyTimeoutException is retried.
        reply.replayException();
        return reply;
    }

    private CommandReceipt executeCommand(CommandRequest request,
            CommandReceiptCallback callback)
    throws IOException, InternalServiceException {
        ExecuteRequest executeRequest = new ExecuteRequest(request);
        ExecuteReply executeReply =
            (ExecuteReply) send(executeRequest);
        CommandReceipt receipt = executeReply.getReceipt();
        if (callback != null) {
            callback.receiptReceived(receipt);
        }
        return receipt;
    }

    private CommandInfo sendGetResultRequest(CommandReceipt receipt)
    throws InternalServiceException, IOException {
        Handle handle = receipt.getHandle();
        GetResultRequest resultRequest = new GetResultRequest(handle);
        // The same timeout is written into the request and used as the transport's reply wait.
        resultRequest.setTimeout(commandResultTimeout);
        GetResultReply reply = (GetResultReply) send(resultRequest,
                commandResultTimeout);
        return extractCommandInfo(reply);
    }

    private CommandInfo extractCommandInfo(GetResultReply reply) {
        CommandInfo info;

        switch (reply.getState()) {
        case COMMAND_RUNNING:
            // A null result keeps recoverExecution polling with another request.
            info = null;
            break;

        case COMMAND_DONE:
            info = reply.getInfo();
            break;

        case NO_RESULT:
            throw new NoCommandResultException();

        default:
            // Any state other than the three handled above is treated as impossible and raised as
            // an AssertionError.
            throw new AssertionError("Invalid state");
        }

        return info;
    }
}
