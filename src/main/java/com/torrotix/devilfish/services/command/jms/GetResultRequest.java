package com.torrotix.devilfish.services.command.jms;

import com.torrotix.devilfish.common.Handle;
import com.torrotix.devilfish.services.command.CommandInfo;
import com.torrotix.devilfish.services.command.CommandService;
import com.torrotix.devilfish.services.command.CompletionStatus;

/**
 * Asks for the result of a command: waits on the server for the command to end, for up to half of
 * the request's timeout so that the reply comes back in time, then answers with the state.
 */
class GetResultRequest extends CommandServiceRequest {
    private static final long serialVersionUID = 1L;

    private final Handle handle;

    public GetResultRequest(Handle handle) {
        if (handle == null) {
            throw new NullPointerException("handle");
        }
        this.handle = handle;
    }

    @Override
    protected GetResultReply execute(CommandService service) throws InterruptedException {
        GetResultReply reply;
        CompletionStatus status = service.awaitCommandCompletion(handle, getTimeout() / 2);
        if (status == CompletionStatus.NOT_COMPLETE) {
            reply = new GetResultReply(GetResultReply.State.COMMAND_RUNNING, null);
        } else {
            // COMPLETE, or UNKNOWN: ended before (its completion already collected) or never here
            CommandInfo info = service.getSerializedCommandInfoForHandle(handle);
            if (info != null) {
                reply = new GetResultReply(GetResultReply.State.COMMAND_DONE, info);
            } else {
                reply = new GetResultReply(GetResultReply.State.NO_RESULT, null);
            }
        }
        return reply;
    }
}
