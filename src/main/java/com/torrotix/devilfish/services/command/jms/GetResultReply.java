package com.torrotix.devilfish.services.command.jms;

import com.torrotix.devilfish.server.jms.AbstractServiceReply;
import com.torrotix.devilfish.server.jms.Status;
import com.torrotix.devilfish.services.command.CommandInfo;

/**
 * Tells whether a command still runs, or gives its CommandInfo with the result.
 */
class GetResultReply extends AbstractServiceReply {
    private static final long serialVersionUID = 1L;

    enum State {
        /** The command still runs; ask again. */
        COMMAND_RUNNING,
        /** The command ended; the info holds its result. */
        COMMAND_DONE,
        /** The agent knows no result for the handle. */
        NO_RESULT
    }

    private final State state;
    private final CommandInfo info;

    public GetResultReply(State state, CommandInfo info) {
        super(Status.OK);
        this.state = state;
        this.info = info;
    }

    public State getState() {
        return state;
    }

    /**
     * @return the command's info when the state is COMMAND_DONE, else null
     */
    public CommandInfo getInfo() {
        return info;
    }
}
