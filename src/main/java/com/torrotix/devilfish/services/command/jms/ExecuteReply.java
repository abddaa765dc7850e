/*
 * Sent back by ExecuteRequest's first stage, before the command runs, so the client gets the
 * receipt, whose handle names the command in later result and log requests.
 */
package com.torrotix.devilfish.services.command.jms;

import com.torrotix.devilfish.server.jms.AbstractServiceReply;
import com.torrotix.devilfish.server.jms.Status;
import com.torrotix.devilfish.services.command.CommandReceipt;

/**
 * Carries the receipt of a command that is about to run.
 */
class ExecuteReply extends AbstractServiceReply {
    private static final long serialVersionUID = 1L;

    private final CommandReceipt receipt;

    public ExecuteReply(CommandReceipt receipt) {
        super(Status.OK);
        this.receipt = receipt;
    }

    public CommandReceipt getReceipt() {
        return receipt;
    }
}
