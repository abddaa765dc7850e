/*
 * Answers GetLogLineCountRequest with the log file's line count; the constructor always sets
 * Status.OK, so a failed count produces no reply of this type.
 */
package com.torrotix.devilfish.services.command.jms;

import com.torrotix.devilfish.server.jms.AbstractServiceReply;
import com.torrotix.devilfish.server.jms.Status;

/**
 * Carries the number of lines of a log file.
 */
class GetLogLineCountReply extends AbstractServiceReply {
    private static final long serialVersionUID = 1L;

    private final long count;

    public GetLogLineCountReply(long count) {
        super(Status.OK);
        this.count = count;
    }

    public long getCount() {
        return count;
    }
}
