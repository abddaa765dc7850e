package com.torrotix.devilfish.services.file;

import com.torrotix.devilfish.client.DvlfServiceEndpoint;
import com.torrotix.devilfish.common.InternalServiceException;
import com.torrotix.devilfish.services.file.dvlf.DvlfFileServiceClientProtocol;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * DvlfFileServiceClient represents a file service on a remote node.
 */
public class DvlfFileServiceClient extends FileServiceClient  {

    /**
     * Default constructor.
     */
    public DvlfFileServiceClient() {
    }

    /**
     * Constructor.
     * 
     * @param endpoint the ServiceEndpoint.
     */
    public DvlfFileServiceClient(DvlfServiceEndpoint endpoint) {
        super();

        setProtocol(new DvlfFileServiceClientProtocol());
        getProtocol().setEndpoint(endpoint);
    }

    /**
     * Copy a file to the remote node.
     * 
     * @param in InputStream to read the file data from
     * @param destination a File with the destination name
     * @throws IOException in case of data transfer problems.
     * @throws InternalServiceException in case of service problems.
     */
    public void putFile(InputStream in, File destination)
    throws IOException, InternalServiceException {
        putFile(in, destination, null);
    }

    /**
     * Copy a file to the remote node.
     * 
     * @param in InputStream to read the file data from
     * @param destination a File with the destination name
     * @param fileSize a null or the actual file Size (in bytes)
     * @throws IOException in case of data transfer problems.
     * @throws InternalServiceException in case of service problems.
     */
    public void putFile(InputStream in, File destination, Long fileSize)
    throws IOException, InternalServiceException {
        getProtocol().putFile(in, destination, fileSize);
    }

    /**
     * Copy a file to the remote node.
     * 
     * @param source a File of the file on the client
     * @param destination a File with the destination name
     * @throws IOException in case of data transfer problems.
     * @throws InternalServiceException in case of service problems.
     */
    public void putFile(File source, File destination)
    throws IOException, InternalServiceException {
        getProtocol().putFile(source, destination);
    }

    /**
     * Copy a file from the remote node and return as an InputStream
     * @param source a File with the name of the remote file
     * @return an InputStream containing the file
     * @throws IOException in case of data transfer problems.
     * @throws InternalServiceException in case of service problems.
     */
    public InputStream getFile(File source)
    throws IOException, InternalServiceException {
        return getProtocol().getFile(source);
    }

    /**
     * Copy a file from the remote node to an OutputStream
     * @param out OutpuStream to write a file to
     * @param source a File with the name of the remote file
     * @throws IOException in case of data transfer problems.
     * @throws InternalServiceException in case of service problems.
     */
    public void getFile(OutputStream out, File source)
    throws IOException, InternalServiceException {
        getProtocol().getFile(out, source);
    }

    /**
     * Copy a file from the remote node to the local node.
     * 
     * @param source a File with the name of the remote file
     * @param destination a File with the name of the local file
     * @throws IOException in case of data transfer problems.
     * @throws InternalServiceException in case of service problems.
     */
    public void getFile(File source, File destination)
    throws IOException, InternalServiceException {
        getProtocol().getFile(source, destination);
    }

    /**
     * Copy a group of files from the remote node to the given local files.
     * @param srcArray an array of File objects of the source files
     * @param destArray an array of File objects of the destination files
     * @throws IOException in case of data transfer problems.
     * @throws InternalServiceException in case of service problems.
     */
    public void getFiles(File[] srcArray, File[] destArray)
    throws IOException, InternalServiceException {
        getProtocol().getFiles(srcArray, destArray);
    }

    /**
     * Copy a set of filtered files from a remote directory to a local directory.
     * @param remoteDir a File of the remote directory
     * @return info on the copied files
     * @throws IOException in case of data transfer problems.
     * @throws InternalServiceException in case of service problems.
     */
    public FileInfo[] getFiles(File remoteDir, String[] includes, 
            String[] excludes, File localDir)
    throws IOException, InternalServiceException {
        return getProtocol().getFiles(remoteDir, includes, excludes, localDir);
    }

    /**
     * Copy a set of local files to a remote directory.
     * @param sourceFiles the array of local source files without basedir
     * @param baseDir the basePath in which the files exist
     * @param destDir the destPath in which the files will be copied
     * @throws IOException in case of data transfer problems.
     * @throws InternalServiceException in case of service problems.
     */
    public void putFiles(File[] sourceFiles, File baseDir, File destDir)
    throws IOException, InternalServiceException {
        getProtocol().putFiles(sourceFiles, baseDir, destDir);
    }

    /**
     * Abort a file transfer.
     */
    public void abort() {
        getProtocol().abort();
    }

    /**
     * @return the DvlfFileServiceClientProtocol object.
     */
    @Override
    public DvlfFileServiceClientProtocol getProtocol() {
        return (DvlfFileServiceClientProtocol) super.getProtocol();
    }
}
