/*
 * A JMS request that holds one File; when run, it asks the FileService for that file's deep info
 * and returns it in a FileInfoReply, the same reply type as the plain info request.
 */
package com.torrotix.devilfish.services.file.jms;

import com.torrotix.devilfish.server.jms.ServiceReply;
import com.torrotix.devilfish.services.file.FileService;

import java.io.File;

/**
 * Runs FileService.getDeepFileInfo on the file.
 */
class GetDeepFileInfoRequest extends FileServiceRequest {
    private static final long serialVersionUID = 1L;

    private final File file;

    public GetDeepFileInfoRequest(File file) {
        this.file = file;
    }

    @Override
    protected ServiceReply execute(FileService service) throws Exception {
        return new FileInfoReply(service.getDeepFileInfo(file));
    }
}
