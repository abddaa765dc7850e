/*
 * Forwards file service requests through a pluggable FileServiceClientProtocol, which has to be
 * set before any request is made. Every FileInfo that comes back is handed this client, together
 * with any children it already holds. A later listFiles on a directory can then fetch more through
 * the same client. Deletion results are returned unchanged.
 */
package com.torrotix.devilfish.services.file;

import com.torrotix.commons.fileutils.FileDeletionResults;
import com.torrotix.devilfish.common.InternalServiceException;

import java.io.File;
import java.io.IOException;

public abstract class FileServiceClient {
    /**
     * Null until setProtocol is called; every request method dereferences it.
     */
    private FileServiceClientProtocol protocol;

    protected FileServiceClient() {
        // empty
    }

    public FileServiceClientProtocol getProtocol() {
        return protocol;
    }

    public void setProtocol(FileServiceClientProtocol protocol) {
        this.protocol = protocol;
    }

    /**
     * Hands this client to the infos, so that their listFiles() can ask for more.
     */
    private FileInfo[] withClient(FileInfo[] infos) {
        // A null array or null entries pass through unchanged, and the same array object is
        // returned.
        if (infos != null) {
            for (FileInfo info : infos) {
                withClient(info);
            }
        }
        return infos;
    }

    private FileInfo withClient(FileInfo info) {
        if (info != null) {
            // setFileServiceClient also walks the info's loaded children, so one call covers a
            // deep tree.
            info.setFileServiceClient(this);
        }
        return info;
    }
    
    /**
     * @see com.torrotix.devilfish.services.file.FileService#getServiceName()
     */
    public String getServiceName() {
        return FileServiceConstants.SERVICE_NAME;
    }

    /**
     * @see com.torrotix.devilfish.services.file.FileService#deleteFile(java.io.File)
     */
    public FileDeletionResults deleteFile(File file) throws IOException, InternalServiceException {
        return getProtocol().deleteFile(file);
    }

    public FileDeletionResults deleteFiles(File[] files) throws IOException, InternalServiceException {
        // Sends the whole array in one protocol call and returns the single result the protocol
        // gives.
        return getProtocol().deleteFiles(files);
    }

    /**
     * @see com.torrotix.devilfish.services.file.FileService#getFileInfo(java.io.File)
     */
    public FileInfo getFileInfo(File file) throws IOException, InternalServiceException {
        return withClient(getProtocol().getFileInfo(file));
    }

    /**
     * @see com.torrotix.devilfish.services.file.FileService#getDeepFileInfo(java.io.File)
     */
    public FileInfo getDeepFileInfo(File file) throws IOException, InternalServiceException {
        return withClient(getProtocol().getDeepFileInfo(file));
    }

    /**
     * @see com.torrotix.devilfish.services.file.FileService#getFileList(java.io.File)
     */
    public FileInfo[] getFileInfoList(File file) throws IOException, InternalServiceException {
        return withClient(getProtocol().getFileInfoList(file));
    }
    
    /**
     * @see com.torrotix.devilfish.services.file.FileService#getFilteredFileInfoList(java.io.File, java.lang.String[], java.lang.String[])
     */
    public FileInfo[] getFilteredFileInfoList(File basefile, String[] includes, String[] excludes) throws IOException, InternalServiceException {
        return withClient(getProtocol().getFilteredFileInfoList(basefile, includes, excludes));
    }
}
