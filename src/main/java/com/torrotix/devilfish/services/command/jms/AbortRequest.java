/*
 * Carries a CommandRequest to the server, where execute passes it to the CommandService's abort
 * method and answers with a plain OkReply once that call returns.
 */
package com.torrotix.devilfish.services.command.jms;

import com.torrotix.devilfish.server.jms.OkReply;
import com.torrotix.devilfish.services.command.CommandRequest;
import com.torrotix.devilfish.services.command.CommandService;

/**
 * Aborts a running command.
 */
class AbortRequest extends CommandServiceRequest {
    private static final long serialVersionUID = 1L;

    private final CommandRequest request;

    public AbortRequest(CommandRequest request) {
        this.request = request;
    }

    @Override
    protected OkReply execute(CommandService service) {
        service.abort(request);
        return new OkReply();
    }
}
