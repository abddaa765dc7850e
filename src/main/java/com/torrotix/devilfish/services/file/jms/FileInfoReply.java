package com.torrotix.devilfish.services.file.jms;

import com.torrotix.devilfish.server.jms.AbstractServiceReply;
import com.torrotix.devilfish.server.jms.Status;
import com.torrotix.devilfish.services.file.FileInfo;

/**
 * The reply of a file service request that gives the info of a file.
 */
class FileInfoReply extends AbstractServiceReply {
    private static final long serialVersionUID = 1L;

    private final FileInfo value;

    public FileInfoReply(FileInfo value) {
        super(Status.OK);
        this.value = value;
    }

    public FileInfo getInfo() {
        return value;
    }
}
