/*
 * Answers GetLogChunkRequest with the lines the log file gave for its start line and line count,
 * as one string; the constructor always sets Status.OK.
 */
package com.torrotix.devilfish.services.command.jms;

import com.torrotix.devilfish.server.jms.AbstractServiceReply;
import com.torrotix.devilfish.server.jms.Status;

/**
 * Carries a range of lines of a log file.
 */
class GetLogChunkReply extends AbstractServiceReply {
    private static final long serialVersionUID = 1L;

    private final String chunk;

    public GetLogChunkReply(String chunk) {
        super(Status.OK);
        this.chunk = chunk;
    }

    public String getChunk() {
        return chunk;
    }
}
