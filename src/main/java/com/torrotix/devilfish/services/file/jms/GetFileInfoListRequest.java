/*
 * A JMS request that holds one File; when run, it asks the FileService for that file's list and
 * returns the array in a FileInfoListReply.
 */
package com.torrotix.devilfish.services.file.jms;

import com.torrotix.devilfish.server.jms.ServiceReply;
import com.torrotix.devilfish.services.file.FileService;

import java.io.File;

/**
 * Runs FileService.getFileList on the file.
 */
class GetFileInfoListRequest extends FileServiceRequest {
    private static final long serialVersionUID = 1L;

    private final File file;

    public GetFileInfoListRequest(File file) {
        this.file = file;
    }

    @Override
    protected ServiceReply execute(FileService service) throws Exception {
        return new FileInfoListReply(service.getFileList(file));
    }
}
