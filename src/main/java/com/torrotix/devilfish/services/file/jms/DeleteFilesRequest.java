/*
 * A serializable JMS request that holds many Files and deletes them one by one through the
 * FileService, merging their results into a single FileDeletionReply.
 */
package com.torrotix.devilfish.services.file.jms;

import com.torrotix.commons.fileutils.FileDeletionResults;
import com.torrotix.devilfish.server.jms.ServiceReply;
import com.torrotix.devilfish.services.file.FileService;

import java.io.File;

/**
 * Runs FileService.deleteFile on each file; the reply holds the results of all.
 */
class DeleteFilesRequest extends FileServiceRequest {
    private static final long serialVersionUID = 1L;

    private final File[] files;

    public DeleteFilesRequest(File[] files) {
        this.files = files;
    }

    @Override
    protected ServiceReply execute(FileService service) throws Exception {
        FileDeletionResults results = new FileDeletionResults();
        // Files are deleted in array order; if any deletion throws, the loop stops and the later
        // files are not tried.
        for (File file : files) {
            FileDeletionResults fileResults = service.deleteFile(file);
            // A null result is skipped, so the reply always holds a non-null results object, which
            // may be empty.
            if (fileResults != null) {
                results.addAll(fileResults);
            }
        }
        return new FileDeletionReply(results);
    }
}
