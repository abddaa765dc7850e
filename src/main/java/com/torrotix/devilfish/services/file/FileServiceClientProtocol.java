/*
 * Declares the client-side calls to a remote file service: deleting one file or several, and
 * fetching information for a single file, a deep view of a file, a path listing, or a listing
 * filtered by include and exclude patterns.
 */
package com.torrotix.devilfish.services.file;

import com.torrotix.commons.fileutils.FileDeletionResults;
import com.torrotix.devilfish.client.ServiceEndpoint;
import com.torrotix.devilfish.common.InternalServiceException;

import java.io.File;
import java.io.IOException;

public interface FileServiceClientProtocol {
    
    /**
     * Takes the general ServiceEndpoint type, so an implementation is not tied to one endpoint
     * subclass.
     */
    public void setEndpoint(ServiceEndpoint endpoint);

    public FileDeletionResults deleteFile(File file)
    throws IOException, InternalServiceException;

    public FileDeletionResults deleteFiles(File[] files)
    throws IOException, InternalServiceException;

    public FileInfo getFileInfo(File file)
    throws IOException, InternalServiceException;

    public FileInfo getDeepFileInfo(File file)
    throws IOException, InternalServiceException;

    public FileInfo[] getFileInfoList(File path)
    throws IOException, InternalServiceException;

    public FileInfo[] getFilteredFileInfoList(File path,
            String[] includes, String[] excludes)
    throws IOException, InternalServiceException;

}
