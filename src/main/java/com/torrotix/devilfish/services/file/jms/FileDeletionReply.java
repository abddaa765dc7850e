package com.torrotix.devilfish.services.file.jms;

import com.torrotix.commons.fileutils.FileDeletionResults;
import com.torrotix.devilfish.server.jms.AbstractServiceReply;
import com.torrotix.devilfish.server.jms.Status;

/**
 * The reply of a file service request that gives the results of a deletion.
 */
class FileDeletionReply extends AbstractServiceReply {
    private static final long serialVersionUID = 1L;

    private final FileDeletionResults value;

    public FileDeletionReply(FileDeletionResults value) {
        super(Status.OK);
        this.value = value;
    }

    public FileDeletionResults getResults() {
        return value;
    }
}
