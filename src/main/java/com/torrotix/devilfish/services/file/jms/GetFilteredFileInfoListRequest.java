/*
 * A JMS request that holds a directory with include and exclude patterns; when run, it asks the
 * FileService for the matching infos and returns them in a FileInfoListReply.
 */
package com.torrotix.devilfish.services.file.jms;

import com.torrotix.devilfish.server.jms.ServiceReply;
import com.torrotix.devilfish.services.file.FileService;

import java.io.File;

/**
 * Runs FileService.getFilteredFileInfoList on the directory and its patterns.
 */
class GetFilteredFileInfoListRequest extends FileServiceRequest {
    private static final long serialVersionUID = 1L;

    private final File file;
    private final String[] includes;
    private final String[] excludes;

    public GetFilteredFileInfoListRequest(File file, String[] includes, String[] excludes) {
        this.file = file;
        this.includes = includes;
        this.excludes = excludes;
    }

    @Override
    protected ServiceReply execute(FileService service) throws Exception {
        // The patterns reach the service exactly as given, includes first and excludes second;
        // null arrays are not replaced here.
        return new FileInfoListReply(service.getFilteredFileInfoList(file, includes, excludes));
    }
}
