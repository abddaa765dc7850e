package com.torrotix.devilfish.services.file.jms;

import com.torrotix.devilfish.server.jms.AbstractServiceReply;
import com.torrotix.devilfish.server.jms.Status;
import com.torrotix.devilfish.services.file.FileInfo;

/**
 * The reply of a file service request that gives the infos of files.
 */
class FileInfoListReply extends AbstractServiceReply {
    private static final long serialVersionUID = 1L;

    private final FileInfo[] value;

    public FileInfoListReply(FileInfo[] value) {
        super(Status.OK);
        this.value = value;
    }

    public FileInfo[] getInfos() {
        return value;
    }
}
