package com.torrotix.devilfish.services.file;

import com.torrotix.commons.fileutils.FileDeletionResults;
import com.torrotix.devilfish.common.InternalServiceException;

import java.io.File;
import java.io.IOException;

public abstract class FileServiceClient {
    protected FileServiceClient() {
        // empty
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
    public abstract FileDeletionResults deleteFile(File file) throws IOException, InternalServiceException;

    public abstract FileDeletionResults deleteFiles(File[] file) throws IOException, InternalServiceException;

    /**
     * @see com.torrotix.devilfish.services.file.FileService#getFileInfo(java.io.File)
     */
    public abstract FileInfo getFileInfo(File file) throws IOException, InternalServiceException;

    /**
     * @see com.torrotix.devilfish.services.file.FileService#getDeepFileInfo(java.io.File)
     */
    public abstract FileInfo getDeepFileInfo(File file) throws IOException, InternalServiceException;

    /**
     * @see com.torrotix.devilfish.services.file.FileService#getFileList(java.io.File)
     */
    public abstract FileInfo[] getFileInfoList(File file) throws IOException, InternalServiceException;
    
    /**
     * @see com.torrotix.devilfish.services.file.FileService#getFilteredFileInfoList(java.io.File, java.lang.String[], java.lang.String[])
     */
    public abstract FileInfo[] getFilteredFileInfoList(File basefile, String[] includes, String[] excludes) throws IOException, InternalServiceException;
}
