package com.torrotix.devilfish.services.command.jms;

import com.torrotix.devilfish.services.command.CommandInfo;
import com.torrotix.devilfish.services.command.CommandReceipt;
import com.torrotix.devilfish.services.command.CommandRequest;
import com.torrotix.devilfish.services.command.CommandService;

/**
 * Runs a command in two stages: the reply carries the receipt, then the command runs on the
 * server, and its result is kept for {@link GetResultRequest}.
 */
class ExecuteRequest extends TwoStageCommandServiceRequest {
    private static final long serialVersionUID = 1L;

    private final CommandRequest request;
    /** Set by the first stage, on the server, for the second. */
    private transient CommandReceipt receipt;

    public ExecuteRequest(CommandRequest request) {
        if (request == null) {
            throw new NullPointerException("request");
        }
        this.request = request;
    }

    @Override
    protected ExecuteReply execute(CommandService service) throws Exception {
        receipt = service.getReceiptForRequest(request);
        // Prepared before the reply goes out, so a result request that follows at once finds the
        // command running rather than unknown.
        service.prepareForCommandCompletion(receipt.getHandle());
        return new ExecuteReply(receipt);
    }

    @Override
    protected void complete(CommandService service) {
        if (receipt == null) {
            // the first stage failed, and its exception went back instead of a receipt
            return;
        }
        CommandInfo info = new CommandInfo(receipt.getHandle(), request);
        info.setReceipt(receipt);
        service.executeAndWait(info);
    }

    @Override
    protected void unableToComplete(CommandService service) {
        // The command never runs: release the result requests, which then find no result.
        if (receipt != null) {
            service.cancelCommandCompletion(receipt.getHandle());
        }
    }
}
