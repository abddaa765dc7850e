/*
 * Client side of a socket-based file service protocol: each operation opens a new connection to
 * the configured endpoint, writes the service name, a method name and then serialized request
 * objects, and reads a status code. After the status comes either a serialized exception or the
 * result, and file transfers send raw bytes, preceded by a length when it is known. Each live
 * connection is recorded in one of three slots (put, get, info) so that abort() can close it from
 * another thread. After abort(), every public operation fails with IOException, and any socket
 * opened afterwards is closed as soon as it would be recorded. Operations connect to whichever
 * endpoint was last set through a constructor or a setter.
 */
package com.torrotix.devilfish.services.file.dvlf;

import com.torrotix.commons.fileutils.FileDeletionResults;
import com.torrotix.commons.fileutils.FileUtils;
import com.torrotix.commons.io.StreamPumper;
import com.torrotix.commons.net.SocketClosingInputStream;
import com.torrotix.devilfish.client.DvlfServiceEndpoint;
import com.torrotix.devilfish.client.ServiceEndpoint;
import com.torrotix.devilfish.client.ServiceEndpointUtils;
import com.torrotix.devilfish.common.InternalServiceException;
import com.torrotix.devilfish.common.NetworkUtils;
import com.torrotix.devilfish.common.StatusCode;
import com.torrotix.devilfish.services.file.FileInfo;
import com.torrotix.devilfish.services.file.FileServiceClientProtocol;
import com.torrotix.devilfish.services.file.FileServiceConstants;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import javax.net.ssl.SSLSocket;

import org.apache.log4j.Logger;

/**
 * Per-instance state is one endpoint, one abort flag and three socket slots, so an instance talks
 * to one service and, once aborted, stays unusable unless setAborted(false) is called.
 */
public class DvlfFileServiceClientProtocol implements FileServiceClientProtocol {
    private static final Logger log = 
            Logger.getLogger(DvlfFileServiceClientProtocol.class.getName());
    
    /**
     * Cached at class load; some methods use this field and others call getInstance() again for
     * the same closing helpers.
     */
    private static final ServiceEndpointUtils utils = ServiceEndpointUtils.getInstance();

    /**
     * Set by abort() and never reset inside this class. It is checked at the start of each public
     * operation, in the three socket setters, and before each file in putFiles.
     */
    private boolean aborted = false;
    /**
     * Stays null until a constructor or setter supplies an endpoint; every operation passes it
     * unchanged to getSocketConnection.
     */
    private DvlfServiceEndpoint endpoint = null;
    /**
     * Used only by putFile(InputStream, File, Long); the get slot serves getFile(File) and
     * getFiles(File[], File[]), and the info slot serves every other operation. Each slot holds
     * just the socket most recently set.
     */
    private Socket currentPutSocket = null;
    private Socket currentGetSocket = null;
    private Socket currentInfoSocket = null;

    /**
     * Constructor.
     */
    public DvlfFileServiceClientProtocol() {
        // No-arg constructor.
    }

    /**
     * Constructor.
     * @param endpoint The service endpoint to connect to.
     */
    public DvlfFileServiceClientProtocol(ServiceEndpoint endpoint) {
        // Goes through the casting setter, so a non-DvlfServiceEndpoint fails here with
        // ClassCastException.
        setEndpoint(endpoint);
    }

    /**
     * {@inheritDoc}
     */
    public void setEndpoint(ServiceEndpoint endpoint) {
        // The cast throws ClassCastException for any other ServiceEndpoint type; null passes the
        // cast and is stored.
        this.endpoint = (DvlfServiceEndpoint)endpoint;
    }

    /**
     * {@inheritDoc}
     */
    public void putFile(InputStream in, File destination) 
    throws IOException, InternalServiceException {
        // A null size selects the size-less protocol method, where the end of the upload is
        // signalled by half-closing the socket instead of by a declared length.
        putFile(in, destination, null);
    }

    /**
     * {@inheritDoc}
     */
    public void putFile(InputStream in, File destination, Long fileSize)
    throws IOException, InternalServiceException {
        
        // Checked before any connection is made, so an aborted client never opens a socket here.
        if (isAborted()) {
            throw new IOException("Aborted");
        }

        OutputStream out = null;
        // Declared outside the try so the finally block can reach it; it is the only handle
        // through which this connection is released.
        SocketClosingInputStream bin = null;
        
        try {
            // Parameter check
            if (in == null) {
                // Thrown inside the try, so the finally block still runs, with bin still null and
                // no socket slot set.
                throw new NullPointerException("in is null");
            }
            if (destination == null) {
                throw new NullPointerException("destination is null");
            }
            
            log.debug("putFile - Destination: " + destination.getPath());
            
            // Establish connection to service
            Socket socket = ServiceEndpointUtils.getInstance()
                    .getSocketConnection(getEndpoint());
            // If abort() ran after the connection was opened, this closes the socket instead of
            // recording it, and the stream calls that follow then fail with an IOException.
            setCurrentPutSocket(socket);
            log.debug("putFile() established connection");

            out = socket.getOutputStream();
            // Buffered, so request bytes reach the socket only when the buffer fills or is
            // flushed.
            out = new BufferedOutputStream(out);
            // The socket itself is handed to the wrapper, and the finally block releases the
            // connection only by closing this stream, with no separate socket close.
            bin = new SocketClosingInputStream(
                    new BufferedInputStream(socket.getInputStream()), socket);
            
            // Write service name
            NetworkUtils.writeServiceName(getServiceName(), out, bin);

            // Write method name
            if (fileSize != null) {
                // The method name decides the request layout the server expects: the with-size
                // method is followed by the destination and then a Long; the plain one is followed
                // by the destination only.
                NetworkUtils.writeServiceMethodName(
                        FileServiceConstants.FILE_PUT_NAME_WITH_SIZE, out, bin);
            }
            else {
                NetworkUtils.writeServiceMethodName(
                        FileServiceConstants.FILE_PUT_NAME, out, bin);
            }
            
            // Requests
            NetworkUtils.writeObject(destination, out);
            if (fileSize != null) {
                // Written after the destination, matching the with-size layout; for example, a
                // 1,024-byte upload sends the destination File, then Long 1024, then the bytes.
                NetworkUtils.writeObject(fileSize, out);
            }

            log.debug("putFile() wrote message headers");
            log.debug("Pumping file: " + System.currentTimeMillis());
            
            // Stream data
            if (fileSize != null){
                // The declared length goes to the pump as well, so the number of bytes sent
                // matches what the server was told to read.
                StreamPumper.pump(in, out, fileSize.longValue());
            }
            else {
                // The size-less pump copies until the caller's stream ends; the caller's stream is
                // not closed by this method.
                StreamPumper.pump(in, out);
                // Without a size the server reads to the end of the data
                socket.shutdownOutput();
            }
            out.flush();
            
            // Fixed 500 ms pause before the status is read. Every exception from the sleep is
            // swallowed, and catching an InterruptedException clears the thread's interrupt flag.
            try {Thread.sleep(500);}catch (Exception e){}
            log.debug("File pumped: " + System.currentTimeMillis());
            
            log.debug("Reading status...");
            // Read response
            StatusCode status = NetworkUtils.readStatus(bin);
            log.debug("Status read:" + status);
            if (!status.equals(StatusCode.OK)) {
                if (status.equals(StatusCode.INTERNAL_ERROR)) {
                    InternalServiceException exception = null;
                    try {
                        exception = (InternalServiceException) 
                                NetworkUtils.readObject(bin);
                    }
                    catch (ClassNotFoundException e) {
                        // A server exception whose class cannot be loaded here surfaces as an
                        // unchecked IllegalStateException carrying the ClassNotFoundException as
                        // its cause.
                        throw (IllegalStateException) new IllegalStateException()
                                .initCause(e);
                    }
                    // If the server sent a null object, throwing null raises a
                    // NullPointerException here instead.
                    throw exception;
                }
                else {
                    throw new InternalServiceException(
                         "Unrecognized status code from service: " + status);   
                }
            }
        }
        finally
        {
            // Runs on success and failure alike; clearing the slot with null never closes
            // anything, even when aborted.
            utils.closeInputStream(bin);
            setCurrentPutSocket(null);
        }
    }

    /**
     * {@inheritDoc}
     */
    public void putFile(File source, File destination)
    throws IOException, InternalServiceException {
        
        // Repeated here so an aborted client does not even open the local source file.
        if (isAborted()) {
            throw new IOException("Aborted");
        }
        
        // A missing or unreadable source fails with FileNotFoundException before any connection is
        // opened.
        InputStream in = new BufferedInputStream(new FileInputStream(source));
        
        try
        {
            // Always takes the sized path, with the length read from the file at this moment; the
            // empty-file case sends Long 0.
            putFile(in, destination, new Long(source.length()));
        }
        finally
        {
            // This overload opened the stream, so it closes it; the InputStream overload leaves
            // closing the caller's stream to the caller.
            utils.closeInputStream(in);
        }
    }

    /**
     * {@inheritDoc}
     */
    public InputStream getFile(File source)
    throws IOException, InternalServiceException {
        
        if (isAborted()) {
            throw new IOException("Aborted");
        }

        // Parameter check
        if (source == null) {
            // Checked before connecting; unlike the put overloads, this check sits outside the try
            // because no cleanup is needed yet.
            throw new NullPointerException("Source path is null");
        }

        InputStream result = null;
        Socket socket = null;
        StatusCode status = null;
        // Stays true on every failure path so the finally block closes the response stream and its
        // socket. It is cleared only after an OK status, which hands the open stream to the
        // caller.
        boolean closeInputStream = true;
        
        try {
            // Establish service connection
            socket = ServiceEndpointUtils.getInstance()
                    .getSocketConnection(getEndpoint());
            setCurrentGetSocket(socket);

            // Stream socket to request/response
            OutputStream out = socket.getOutputStream();
            out = new BufferedOutputStream(out);
            // Built straight from the socket; in the other operations the wrapper receives an
            // explicitly buffered socket stream together with the socket.
            SocketClosingInputStream in = new SocketClosingInputStream(socket);
            // The same buffered stream serves the handshake, the status read and the caller's
            // reads. Bytes it has already buffered past the status therefore stay in the returned
            // stream, and wrapping the socket again would drop them.
            result = new BufferedInputStream(in);

            // Write service name
            NetworkUtils.writeServiceName(getServiceName(), out, result);

            // Write method name
            NetworkUtils.writeServiceMethodName(
                    FileServiceConstants.FILE_GET_NAME, out, result);
            
            // Write request
            NetworkUtils.writeObject(source, out);

            // The request must reach the server before the pause and the half-close below.
            out.flush();
            
            // Fixed 500 ms pause before the output is closed; swallowed exceptions include an
            // interruption, whose flag is cleared.
            try {Thread.sleep(500);}catch (Exception e){}

            // Signal completion of request; an SSL socket is not half-closed, as the agent would
            // reset the connection on the unread close_notify
            try {
                if (!(socket instanceof SSLSocket)) {
                    socket.shutdownOutput();
                }
            }
            catch (UnsupportedOperationException e) {
                // Not every socket type supports shutting down its output.
            }

            // Read response
            status = NetworkUtils.readStatus(result);
            if (!status.equals(StatusCode.OK)) {
                if (status.equals(StatusCode.INTERNAL_ERROR)) {
                    InternalServiceException exception = null;
                    try {
                        exception = (InternalServiceException)
                                NetworkUtils.readObject(result);
                    }
                    catch (ClassNotFoundException e) {
                        throw (IllegalStateException) new IllegalStateException()
                                .initCause(e);
                    }
                    throw exception;
                }
                else {
                    throw new InternalServiceException(
                         "Unrecognized status code from service: " + status);   
                }
            }
            
            // Reached only after an OK status; from here the caller owns the stream and must close
            // it to release the connection.
            closeInputStream = false;
        }
        finally
        {
            if (closeInputStream) {
                utils.closeInputStream(result);
            }
            // The slot is cleared while the returned stream still holds the socket open, so a
            // later abort() cannot close this download.
            setCurrentGetSocket(null);
        }

        // Never null here: every failure path throws before this point.
        return result;
    }

    /**
     * {@inheritDoc}
     */
    public void getFile(OutputStream out, File source)
    throws IOException, InternalServiceException {
        
        
        // Checked before the arguments are validated, so an aborted client gets IOException even
        // with null arguments.
        if (isAborted()) {
            throw new IOException("Aborted");
        }

        InputStream in = null;
        
        try
        {
            // Parameter check
            if (out == null) {
                throw new NullPointerException("out is null");
            }
            if (source == null) {
                // Reports a null source despite the message wording.
                throw new NullPointerException("destination is null");
            }
            
            in = getFile(source);
            
            // Copies until the response stream ends.
            StreamPumper.pump(in, out);

            out.flush();
            
            // Fixed 200 ms pause after flushing; any exception from the sleep is swallowed.
            try {Thread.sleep(200);}catch (Exception e){}
        }
        finally
        {
            // Both streams are closed on every path past the abort check, including the caller's
            // out, so passing out to this method hands over its ownership.
            utils.closeInputStream(in);
            utils.closeOutputStream(out);
        }
    }

    /**
     * {@inheritDoc}
     */
    public void getFile(File source, File destination)
    throws IOException, InternalServiceException {
        
        if (isAborted()) {
            throw new IOException("Aborted");
        }
        
        // Parameter check
        if (source == null) {
            // Both arguments are checked before the destination file is opened, so a null argument
            // leaves the local file system untouched.
            throw new NullPointerException("source is null");
        }
        if (destination == null) {
            throw new NullPointerException("destination is null");
        }

        OutputStream out = null;

        // Set false once the local stream exists. The finally block then closes out only when
        // opening failed; with the FileOutputStream constructor failing, out is still null at that
        // point.
        boolean cleanupNeeded = true;
        
        try
        {
            // Get/validate output stream
            out = new FileOutputStream(destination);
            out = new BufferedOutputStream(out);
            
            cleanupNeeded = false;
        }
        finally
        {
            if (cleanupNeeded)
            {
                utils.closeOutputStream(out);
            }
        }

        // Hands ownership of out to getFile(OutputStream, File), which closes it whether or not
        // the download succeeds.
        getFile(out, source);
    }

    /**
     * {@inheritDoc}
     */
    public void getFiles(File[] srcArray, File[] destArray) 
    throws IOException, InternalServiceException {
        
        
        if (isAborted()) {
            throw new IOException("Aborted");
        }

        // Parameter check
        if (srcArray == null || srcArray.length == 0) {
            // Empty arrays are rejected with NullPointerException as well, not only null ones.
            throw new NullPointerException("source array is null");
        }
        if (destArray == null || destArray.length == 0) {
            throw new NullPointerException("destination array is null");
        }
        if (srcArray.length != destArray.length) {
            // The arrays are matched by index, so srcArray[i] is always saved to destArray[i].
            throw new IllegalArgumentException(
                "source and destination array must be the same size");
        }

        InputStream in = null;
        Socket socket = null;
        StatusCode status = null;
        
        try
        {
            // Establish connection to service
            socket = ServiceEndpointUtils.getInstance()
                    .getSocketConnection(getEndpoint());
            // Uses the get slot for the whole batch, so abort() closes the batch connection
            // mid-transfer.
            setCurrentGetSocket(socket);

            // Stream socket to request/response
            OutputStream out = socket.getOutputStream();
            out = new BufferedOutputStream(out);
            in = new BufferedInputStream(new SocketClosingInputStream(socket));

            // Write service name
            NetworkUtils.writeServiceName(getServiceName(), out, in);

            // Write method name
            NetworkUtils.writeServiceMethodName(
                    FileServiceConstants.GET_FILE_ARRAY, out, in);

            // Write request
            NetworkUtils.writeObject(new Long(srcArray.length), out);

            // Loop through each file and write
            long length = -1;
            FileOutputStream fileOut = null;
            // Lock-step exchange per file: send the source path and flush, then read its status,
            // then a Long length, then exactly that many bytes, before the next path is sent.
            for (int i = 0; i < srcArray.length; i++) {
                
                NetworkUtils.writeObject(srcArray[i], out);
                // Without this flush the server would never see the path, and the status read
                // below would wait on data that was never sent.
                out.flush();
                
                // Read next response
                status = NetworkUtils.readStatus(in);
                if (!status.equals(StatusCode.OK)) {
                    if (status.equals(StatusCode.INTERNAL_ERROR)) {
                        InternalServiceException exception = null;
                        try {
                            exception = (InternalServiceException)
                                    NetworkUtils.readObject(in);
                        }
                        catch (ClassNotFoundException e) {
                            throw (IllegalStateException) new IllegalStateException()
                                    .initCause(e);
                        }
                        throw exception;
                    }
                    else {
                        throw new InternalServiceException(
                             "Unrecognized status code from service: " + status);   
                    }
                }
                
                // A length of 0 creates an empty file, and a negative length writes nothing and
                // reads no bytes. For lengths 0, 5 and -1, the first destination is created empty,
                // the second gets 5 bytes, and the third is untouched.
                length = ((Long)NetworkUtils.readObject(in)).longValue();
    
                if (length == 0) {
                    // createNewFile leaves an existing file as it is, so a zero-length entry does
                    // not truncate a file already present at the destination.
                    destArray[i].createNewFile();
                }
                else if (length > 0) {
                    fileOut = new FileOutputStream(destArray[i]);
                    try {
                        // Must consume exactly length bytes from in; reading fewer or more would
                        // leave the next status read starting at the wrong byte.
                        StreamPumper.pump(in, fileOut, length);
                        fileOut.flush();
                    }
                    finally {
                        // Closed in its own finally block, so a failed pump does not leave the
                        // local file open while the exception propagates.
                        fileOut.close();
                    }
                }
            }

            // Signal completion of request
            try {
                // SSLSocket implementations throw UnsupportedOperationException from
                // shutdownOutput, which the catch absorbs.
                socket.shutdownOutput();
            }
            catch (UnsupportedOperationException e) {
                // Not every socket type supports shutting down its output.
            }
        }
        catch (ClassNotFoundException e) {
            // Catches the ClassNotFoundException from the length read, which is outside the
            // per-status try blocks.
            throw (IllegalStateException) new IllegalStateException()
                    .initCause(e);
        }
        finally
        {
            // Closing in is the only release of this batch connection; the socket was handed to
            // the wrapper.
            utils.closeInputStream(in);
            setCurrentGetSocket(null);
        }
    }

    /**
     * {@inheritDoc}
     */
    public FileDeletionResults deleteFile(File file)
    throws IOException, InternalServiceException {
        
        // Checked before connecting, like every other public operation.
        if (isAborted()) {
            throw new IOException("Aborted");
        }

        Socket socket = null;
        SocketClosingInputStream input = null;
        FileDeletionResults results = null;
    
        try {
            socket = ServiceEndpointUtils.getInstance().
                    getSocketConnection(getEndpoint());
            // Deletion shares the info slot with every other non-transfer operation.
            setCurrentInfoSocket(socket);
    
            BufferedOutputStream out = new BufferedOutputStream(socket.getOutputStream());
            // Wrapped the same way as in putFile, but here the finally block also closes the
            // socket itself.
            input = new SocketClosingInputStream(
                    new BufferedInputStream(socket.getInputStream()), socket);
    
            // Write service name
            NetworkUtils.writeServiceName(getServiceName(), out, input);
    
            // Write method name
            NetworkUtils.writeServiceMethodName(
                    FileServiceConstants.FILE_DELETE_NAME, out, input);
            
            // Write request
            NetworkUtils.writeObject(file, out);
            
            // Read response
            StatusCode status = NetworkUtils.readStatus(input);
            if (!status.equals(StatusCode.OK)) {
                if (status.equals(StatusCode.INTERNAL_ERROR)) {
                    InternalServiceException exception = null;
                    try {
                        exception = (InternalServiceException)
                                NetworkUtils.readObject(input);
                    }
                    catch (ClassNotFoundException e) {
                        throw (IllegalStateException) new IllegalStateException()
                                .initCause(e);
                    }
                    throw exception;
                }
                else {
                    throw new InternalServiceException(
                            "Unrecognized status code from service: " + status);   
                }
            }

            // Results
            try {
                // Read only after an OK status; the value is whatever object the server
                // serialized, so null is returned as is.
                results = (FileDeletionResults) NetworkUtils.readObject(input);
            }
            catch (ClassNotFoundException e) {
                throw (IllegalStateException) new IllegalStateException()
                        .initCause(e);
            }
        }
        finally {
            // The stream and the socket are both closed, then the slot is cleared; the same
            // three-step cleanup follows each info-slot operation.
            ServiceEndpointUtils.getInstance().closeInputStream(input);
            ServiceEndpointUtils.getInstance().closeSocketConnection(socket);
            setCurrentInfoSocket(null);
        }
            
        return results;
    }

    /**
     * {@inheritDoc}
     */
    public FileDeletionResults deleteFiles(File[] files)
    throws IOException, InternalServiceException {
        
        // A null files array gets past this check and fails inside the try on files.length, after
        // the connection is already open.
        if (isAborted()) {
            throw new IOException("Aborted");
        }

        Socket socket = null;
        InputStream input = null;
        FileDeletionResults results = null;
    
        try {
            socket = ServiceEndpointUtils.getInstance().
                    getSocketConnection(getEndpoint());
            // Recording the socket here lets abort() close it at any point during the per-name
            // loop.
            setCurrentInfoSocket(socket);
    
            BufferedOutputStream out = new BufferedOutputStream(socket.getOutputStream());
            // Declared as a plain InputStream but built the same way as in deleteFile.
            input = new SocketClosingInputStream(
                    new BufferedInputStream(socket.getInputStream()), socket);
    
            // Write service name
            NetworkUtils.writeServiceName(getServiceName(), out, input);
    
            // Write method name
            NetworkUtils.writeServiceMethodName(
                    FileServiceConstants.FILE_DELETE_ARRAY_NAME, out, input);
            
            // Write request
            NetworkUtils.writeObject(new Integer(files.length), out);
            
            // File delete response
            StatusCode status = NetworkUtils.readStatus(input);
            // This status answers the Integer count, which is sent before any file name; the
            // server may refuse the batch here before a name is written.
            if (!status.equals(StatusCode.OK)) {
                if (status.equals(StatusCode.INTERNAL_ERROR)) {
                    InternalServiceException exception = null;
                    try {
                        exception = (InternalServiceException)
                                NetworkUtils.readObject(input);
                    }
                    catch (ClassNotFoundException e) {
                        throw (IllegalStateException) new IllegalStateException()
                                .initCause(e);
                    }
                    throw exception;
                }
                else {
                    throw new InternalServiceException(
                            "Unrecognized status code from service: " + status);   
                }
            }

            // Loop through file names
            for (File file : files) {
                // Request
                NetworkUtils.writeObject(file, out);
                
                // Response
                status = NetworkUtils.readStatus(input);
                // Each name gets its own status, and the first non-OK one aborts the batch and
                // throws, leaving the rest of the names unsent.
                if (!status.equals(StatusCode.OK)) {
                    if (status.equals(StatusCode.INTERNAL_ERROR)) {
                        InternalServiceException exception = null;
                        try {
                            exception = (InternalServiceException)
                                    NetworkUtils.readObject(input);
                        }
                        catch (ClassNotFoundException e) {
                            throw (IllegalStateException) new IllegalStateException()
                                    .initCause(e);
                        }
                        throw exception;
                    }
                    else {
                        throw new InternalServiceException(
                                "Unrecognized status code from service: " + status);   
                    }
                }
            }  // End loop

            // Results
            if (status.equals(StatusCode.OK)) {
                // status is OK on every path that reaches this check, since each non-OK status
                // throws; with an empty array it is the status read before the loop, so the
                // results object is always read.
                try {
                    results = (FileDeletionResults) NetworkUtils.readObject(input);
                }
                catch (ClassNotFoundException e) {
                    throw (IllegalStateException) new IllegalStateException()
                            .initCause(e);
                }
            }
        }
        finally {
            ServiceEndpointUtils.getInstance().closeInputStream(input);
            ServiceEndpointUtils.getInstance().closeSocketConnection(socket);
            setCurrentInfoSocket(null);
        }
            
        // Null only if the server serialized a null results object.
        return results;
    }

    /**
     * {@inheritDoc}
     */
    public FileInfo getFileInfo(File file)
    throws IOException, InternalServiceException {
        
        // Checked before the connection; no null check on file, which is serialized as given.
        if (isAborted()) {
            throw new IOException("Aborted");
        }

        FileInfo result = null;
        
        Socket socket = null;
        InputStream input = null;
        
        try {
            socket = ServiceEndpointUtils.getInstance().
                    getSocketConnection(getEndpoint());
            // Recorded in the info slot so abort() can interrupt a slow lookup.
            setCurrentInfoSocket(socket);
    
            BufferedOutputStream out = new BufferedOutputStream(socket.getOutputStream());
            
            input = new SocketClosingInputStream(
                    new BufferedInputStream(socket.getInputStream()), socket);
    
            // Write service name
            NetworkUtils.writeServiceName(getServiceName(), out, input);
    
            // Write method name
            NetworkUtils.writeServiceMethodName(
                    FileServiceConstants.GET_FILE_INFO_NAME, out, input);
            
            // Request
            NetworkUtils.writeObject(file, out);
            
            // Response
            StatusCode status = NetworkUtils.readStatus(input);
            // Error statuses are handled exactly as in the other operations, with no retries.
            if (!status.equals(StatusCode.OK)) {
                if (status.equals(StatusCode.INTERNAL_ERROR)) {
                    InternalServiceException exception = null;
                    try {
                        exception = (InternalServiceException)
                                NetworkUtils.readObject(input);
                    }
                    catch (ClassNotFoundException e) {
                        throw (IllegalStateException) new IllegalStateException()
                                .initCause(e);
                    }
                    throw exception;
                }
                else {
                    throw new InternalServiceException(
                            "Unrecognized status code from service: " + status);   
                }
            }
    
            // Return object
            try {
                // May be null if the server sent null; unlike the list methods, no substitute
                // value is provided.
                result = (FileInfo) NetworkUtils.readObject(input);
            }
            catch (ClassNotFoundException e) {
                throw (IllegalStateException) new IllegalStateException()
                        .initCause(e);
            }
        }
        finally {
            // Cleanup closes the stream and the socket even when the status read or the cast
            // failed.
            ServiceEndpointUtils.getInstance().closeInputStream(input);
            ServiceEndpointUtils.getInstance().closeSocketConnection(socket);
            setCurrentInfoSocket(null);
        }        
        return result;
    }


    /**
     * {@inheritDoc}
     */
    public FileInfo getDeepFileInfo(File file)
    throws IOException, InternalServiceException {
        
        // Same exchange as getFileInfo, except for the method name sent at the start of the
        // exchange.
        if (isAborted()) {
            throw new IOException("Aborted");
        }

        FileInfo result = null;
        
        Socket socket = null;
        InputStream input = null;
        
        try {
            socket = ServiceEndpointUtils.getInstance().
                    getSocketConnection(getEndpoint());
            // Recorded in the info slot, which also serves getFileInfo, so either lookup can be
            // aborted the same way.
            setCurrentInfoSocket(socket);
    
            BufferedOutputStream out = new BufferedOutputStream(socket.getOutputStream());
            
            input = new SocketClosingInputStream(
                    new BufferedInputStream(socket.getInputStream()), socket);
    
            // Write service name
            NetworkUtils.writeServiceName(getServiceName(), out, input);
    
            // Write method name
            NetworkUtils.writeServiceMethodName(
                    FileServiceConstants.GET_DEEP_FILE_INFO_NAME, out, input);
            
            // Request
            NetworkUtils.writeObject(file, out);
            
            // Response
            StatusCode status = NetworkUtils.readStatus(input);
            if (!status.equals(StatusCode.OK)) {
                if (status.equals(StatusCode.INTERNAL_ERROR)) {
                    InternalServiceException exception = null;
                    try {
                        exception = (InternalServiceException)
                                NetworkUtils.readObject(input);
                    }
                    catch (ClassNotFoundException e) {
                        throw (IllegalStateException) new IllegalStateException()
                                .initCause(e);
                    }
                    throw exception;
                }
                else {
                    throw new InternalServiceException(
                            "Unrecognized status code from service: " + status);   
                }
            }
    
            // Return object
            try {
                // The server's reply type decides the cast; a different object raises
                // ClassCastException, which is not wrapped.
                result = (FileInfo) NetworkUtils.readObject(input);
            }
            catch (ClassNotFoundException e) {
                throw (IllegalStateException) new IllegalStateException()
                        .initCause(e);
            }
        }
        finally {
            ServiceEndpointUtils.getInstance().closeInputStream(input);
            ServiceEndpointUtils.getInstance().closeSocketConnection(socket);
            setCurrentInfoSocket(null);
        }        
        
        // Null only if the server serialized a null FileInfo.
        return result;
    }

    /**
     * {@inheritDoc}
     */
    public FileInfo[] getFileInfoList(File file)
    throws IOException, InternalServiceException {
        
        if (isAborted()) {
            throw new IOException("Aborted");
        }

        // Stays null on failure paths, which all throw, so callers never receive null from this
        // method.
        FileInfo[] result = null;
        
        Socket socket = null;
        InputStream input = null;
        
        try {
            socket = ServiceEndpointUtils.getInstance().
                    getSocketConnection(getEndpoint());
            // Recorded in the info slot for abort().
            setCurrentInfoSocket(socket);
    
            BufferedOutputStream out = new BufferedOutputStream(socket.getOutputStream());
            
            input = new SocketClosingInputStream(
                    new BufferedInputStream(socket.getInputStream()), socket);
    
            // Write service name
            NetworkUtils.writeServiceName(getServiceName(), out, input);
    
            // Write method name
            NetworkUtils.writeServiceMethodName(
                    FileServiceConstants.GET_FILE_INFO_LIST_NAME, out, input);
            
            // Request
            NetworkUtils.writeObject(file, out);
            
            // Response
            StatusCode status = NetworkUtils.readStatus(input);
            if (!status.equals(StatusCode.OK)) {
                if (status.equals(StatusCode.INTERNAL_ERROR)) {
                    InternalServiceException exception = null;
                    try {
                        exception = (InternalServiceException)
                                NetworkUtils.readObject(input);
                    }
                    catch (ClassNotFoundException e) {
                        throw (IllegalStateException) new IllegalStateException()
                                .initCause(e);
                    }
                    throw exception;
                }
                else {
                    throw new InternalServiceException(
                            "Unrecognized status code from service: " + status);   
                }
            }
    
            // Return object
            try {
                // A null reply becomes an empty array, so callers can iterate the result without a
                // null check.
                result = (FileInfo[]) NetworkUtils.readObject(input);
                if (result == null) {
                    result = new FileInfo[0];
                }
            }
            catch (ClassNotFoundException e) {
                throw (IllegalStateException) new IllegalStateException()
                        .initCause(e);
            }
        }
        finally {
            ServiceEndpointUtils.getInstance().closeInputStream(input);
            ServiceEndpointUtils.getInstance().closeSocketConnection(socket);
            setCurrentInfoSocket(null);
        }        
        
        // Never null: either the server's array or an empty one.
        return result;
    }

    /**
     * {@inheritDoc}
     */
    public FileInfo[] getFilteredFileInfoList(
            File file,
            String[] includes, 
            String[] excludes)
    throws IOException, InternalServiceException {
        
        // Checked before connecting; the include and exclude arrays are not checked and may be
        // sent as null.
        if (isAborted()) {
            throw new IOException("Aborted");
        }

        FileInfo[] result = null;
        
        Socket socket = null;
        InputStream input = null;
        
        try {
            socket = ServiceEndpointUtils.getInstance().
                    getSocketConnection(getEndpoint());
            // Recorded in the info slot for abort().
            setCurrentInfoSocket(socket);
    
            BufferedOutputStream out = new BufferedOutputStream(socket.getOutputStream());
            
            input = new SocketClosingInputStream(
                    new BufferedInputStream(socket.getInputStream()), socket);
            
            // Write service name
            NetworkUtils.writeServiceName(getServiceName(), out, input);
    
            // Write method name
            NetworkUtils.writeServiceMethodName(
                    FileServiceConstants.GET_FILTERED_FILE_INFO_LIST, out, input);
            
            // Request
            NetworkUtils.writeObject(file, out);
            // Includes are written before excludes, right after the file; the server reads the
            // three request objects in this order.
            NetworkUtils.writeObject(includes, out);
            NetworkUtils.writeObject(excludes, out);
            
            // Response
            StatusCode status = NetworkUtils.readStatus(input);
            if (!status.equals(StatusCode.OK)) {
                if (status.equals(StatusCode.INTERNAL_ERROR)) {
                    InternalServiceException exception = null;
                    try {
                        exception = (InternalServiceException)
                                NetworkUtils.readObject(input);
                    }
                    catch (ClassNotFoundException e) {
                        throw (IllegalStateException) new IllegalStateException()
                                .initCause(e);
                    }
                    throw exception;
                }
                else {
                    throw new InternalServiceException(
                            "Unrecognized status code from service: " + status);   
                }
            }
    
            // Return object
            try {
                // Same null-to-empty rule as getFileInfoList.
                result = (FileInfo[]) NetworkUtils.readObject(input);
                if (result == null) {
                    result = new FileInfo[0];
                }
            }
            catch (ClassNotFoundException e) {
                throw (IllegalStateException) new IllegalStateException()
                        .initCause(e);
            }
        }
        finally {
            ServiceEndpointUtils.getInstance().closeInputStream(input);
            ServiceEndpointUtils.getInstance().closeSocketConnection(socket);
            setCurrentInfoSocket(null);
        }        
        
        // Never null after a successful exchange.
        return result;
    }

    /**
     * {@inheritDoc}
     */
    public FileInfo[] getFiles(
            File remoteDir, 
            String[] includes, 
            String[] excludes,
            File localDir) 
    throws IOException, InternalServiceException {
        
        // Checked once before connecting; the receive loop below does not check the flag again, so
        // only abort() closing the socket stops it.
        if (isAborted()) {
            throw new IOException("Aborted");
        }

        FileInfo[] result = null;
        
        Socket socket = null;
        InputStream input = null;
        
        try {
            socket = ServiceEndpointUtils.getInstance().
                    getSocketConnection(getEndpoint());
            // Recorded in the info slot, so abort() closes the connection even in the middle of a
            // file's content.
            setCurrentInfoSocket(socket);
    
            BufferedOutputStream out = new BufferedOutputStream(socket.getOutputStream());
            
            input = new SocketClosingInputStream(
                    new BufferedInputStream(socket.getInputStream()), socket);
    
            // Write service name
            NetworkUtils.writeServiceName(getServiceName(), out, input);

            // Write method name
            NetworkUtils.writeServiceMethodName(
                    FileServiceConstants.GET_FILES, out, input);
            
            // Request
            NetworkUtils.writeObject(remoteDir, out);
            // Pattern arrays follow the remote directory in the same order as in
            // getFilteredFileInfoList.
            NetworkUtils.writeObject(includes, out);
            NetworkUtils.writeObject(excludes, out);

            // Response
            StatusCode status = NetworkUtils.readStatus(input);
            if (!status.equals(StatusCode.OK)) {
                if (status.equals(StatusCode.INTERNAL_ERROR)) {
                    InternalServiceException exception = null;
                    try {
                        exception = (InternalServiceException)
                                NetworkUtils.readObject(input);
                    }
                    catch (ClassNotFoundException e) {
                        throw (IllegalStateException) new IllegalStateException()
                                .initCause(e);
                    }
                    throw exception;
                }
                else {
                    throw new InternalServiceException(
                            "Unrecognized status code from service: " + status);   
                }
            }
    
            // Return object
            try {
                // The reply is a Long count followed by, for each entry, a FileInfo and, for
                // non-directories only, exactly length() bytes of content.
                Long numFiles = (Long) NetworkUtils.readObject(input);
                
                log.info("Found " + numFiles + " file(s) to retrieve");
                // The count is narrowed to int for the array size, while the loop below compares
                // against the full Long value.
                result = new FileInfo[numFiles.intValue()];

                for (int i = 0; i < numFiles; i++) {

                    // Read file info
                    FileInfo info = (FileInfo) NetworkUtils.readObject(input);
                    // Logged before the entry is handled, so a failure mid-content can be matched
                    // to the last logged path.
                    log.debug("Received file info: "
                            + info.getUnresolvedPath()
                            + ", "
                            + info.length()
                            + " bytes");
                    // Stored before the content is pumped, so the returned array lists entries in
                    // the order the server sent them.
                    result[i] = info;

                    // The local path is localDir joined with the name FileUtils derives from
                    // remoteDir and the entry's unresolved path, after separator adjustment.
                    String rawRemoteFilePath = info.getUnresolvedPath();
                    File rawRemoteFile = new File(rawRemoteFilePath);
                    String localRelName = 
                            FileUtils.getRelativeFileName(remoteDir, rawRemoteFile);
                    File local = new File(localDir, FileUtils.fixFileSeparator(localRelName));

                    // The code reads no content for directory entries; the next object on the
                    // stream is the following FileInfo.
                    if (info.isDirectory()) {
                        // mkdirs returns false when the directory already exists, so the logged
                        // value does not signal failure by itself.
                        log.debug("Created directory: " + local.mkdirs());
                    }
                    else {
                        // Create local file and stream content
                        local.getParentFile().mkdirs();
                        // The FileOutputStream below truncates the file anyway, so an existing
                        // local file is overwritten.
                        local.createNewFile();

                        FileOutputStream fout = new FileOutputStream(local);
                        try {
                            // Must consume exactly info.length() bytes; otherwise the next
                            // FileInfo read would start at the wrong byte.
                            StreamPumper.pump(input, fout, info.length());
                        }
                        finally {
                            // Closed even if the pump fails, before the exception leaves the loop.
                            fout.close();
                        }

                        log.debug("File transferred, "
                            + info.length()
                            + " bytes");
                    }
                }
                // Logged only when every entry has been received.
                log.info("File retrieval completed");
            }
            catch (ClassNotFoundException e) {
                throw (IllegalStateException) new IllegalStateException()
                        .initCause(e);
            }
        }
        finally {
            // Uses the cached helper instead of getInstance(); the cleanup steps are the same as
            // in the other info-slot operations.
            utils.closeInputStream(input);
            utils.closeSocketConnection(socket);
            setCurrentInfoSocket(null);
        }        
        
        return result;
    }

    /**
     * {@inheritDoc}
     */
    public void putFiles(
            File[] sourceFiles, 
            File baseDir, 
            File destDir) 
    throws IOException, InternalServiceException {
        
        // Checked again before each file below, so an abort between files stops the batch.
        if (isAborted()) {
            throw new IOException("Aborted");
        }
        
        Socket socket = null;
        InputStream input = null;
        
        try {
            socket = ServiceEndpointUtils.getInstance().
                    getSocketConnection(getEndpoint());
            // Uploads share the info slot, not the put slot.
            setCurrentInfoSocket(socket);
    
            BufferedOutputStream out = new BufferedOutputStream(socket.getOutputStream());
            
            input = new SocketClosingInputStream(
                    new BufferedInputStream(socket.getInputStream()), socket);
            
            // Write service name
            NetworkUtils.writeServiceName(getServiceName(), out, input);

            // Write method name
            NetworkUtils.writeServiceMethodName(
                    FileServiceConstants.PUT_FILES, out, input);
            
            // Array size
            NetworkUtils.writeObject(new Integer(sourceFiles.length), out);

            // Response
            StatusCode status = NetworkUtils.readStatus(input);
            // Answers the Integer file count, which is sent before any file; the server may refuse
            // the batch here.
            if (!status.equals(StatusCode.OK)) {
                if (status.equals(StatusCode.INTERNAL_ERROR)) {
                    InternalServiceException exception = null;
                    try {
                        exception = (InternalServiceException)
                                NetworkUtils.readObject(input);
                    }
                    catch (ClassNotFoundException e) {
                        throw (IllegalStateException) new IllegalStateException()
                                .initCause(e);
                    }
                    throw exception;
                }
                else {
                    throw new InternalServiceException(
                            "Unrecognized status code from service: " + status);   
                }
            }
            
            // Loop through each file
            for (File sourceFile : sourceFiles) {
                // An abort between files throws here; the finally block closes the connection, and
                // the files already sent stay on the server.
                if (isAborted()) {
                    throw new IOException("Aborted");
                }
                
                // The remote path is destDir joined with the name FileUtils derives from baseDir
                // and the source file.
                File destFile = new File(
                        destDir, 
                        FileUtils.getRelativeFileName(baseDir, sourceFile));
                
                // Request
                NetworkUtils.writeObject(destFile, out);
                // The length is taken before the file is opened; the content that follows is
                // pumped to the end of the file.
                NetworkUtils.writeObject(new Long(sourceFile.length()), out);
                
                // Upload file
                InputStream fin = new FileInputStream(sourceFile.getAbsolutePath());
                try {
                    StreamPumper.pump(fin, out);
                }
                finally {
                    // Closed even if the pump fails, before the exception leaves the loop.
                    fin.close();
                }
                
                // Response
                log.debug("Reading status...");
                // One status per uploaded file; the first non-OK status stops the batch by
                // throwing.
                status = NetworkUtils.readStatus(input);
                log.debug("Status read:" + status);
                if (!status.equals(StatusCode.OK)) {
                    if (status.equals(StatusCode.INTERNAL_ERROR)) {
                        InternalServiceException exception = null;
                        try {
                            exception = (InternalServiceException) 
                                    NetworkUtils.readObject(input);
                        }
                        catch (ClassNotFoundException e) {
                            throw (IllegalStateException) new IllegalStateException()
                                    .initCause(e);
                        }
                        throw exception;
                    }
                    else {
                        throw new InternalServiceException(
                             "Unrecognized status code from service: " + status);   
                    }
                }
            }  // End file loop
        }
        finally {
            // Cleanup matches the other info-slot operations.
            utils.closeInputStream(input);
            utils.closeSocketConnection(socket);
            setCurrentInfoSocket(null);
        }        
    }

    /* (non-Javadoc)
     * @see com.torrotix.devilfish.services.file.FileServiceClientProtocol#getServiceName()
     */
    public String getServiceName() {
        // Written first on every connection by each operation.
        return FileServiceConstants.SERVICE_NAME;
    }

    /**
     * Sets the put socket.
     * @param socket Socket used by a put operation.
     * @throws IOException If an I/O error occurs when closing the socket.
     */
    private synchronized void setCurrentPutSocket(Socket socket)
    throws IOException {
        // Synchronized together with abort(), so either abort() finds this socket in the slot and
        // closes it, or this setter finds the flag set and closes it; a socket cannot slip through
        // in between.
        if (socket != null && isAborted()) {
            // Don't even let it be set.
            socket.close();
        }
        else {
            // Clearing with null always takes this branch, even after an abort.
            currentPutSocket = socket;
        }    
    }

    /**
     * Sets the get socket.
     * @param socket Socket used by a get operation.
     * @throws IOException If an I/O error occurs when closing the socket.
     */
    private synchronized void setCurrentGetSocket(Socket socket) 
    throws IOException {
        // The same race guard as the put setter, for the get slot.
        if (socket != null && isAborted()) {
            // Don't even let it be set.
            socket.close();
        }
        else {
            currentGetSocket = socket;
        }    
    }

    /**
     * Sets the info socket.
     * @param socket Socket used by an info operation.
     * @throws IOException If an I/O error occurs when closing the socket.
     */
    private synchronized void setCurrentInfoSocket(Socket socket) 
    throws IOException {
        // The same race guard as the put setter, for the info slot.
        if (socket != null && isAborted()) {
            // Don't even let it be set.
            socket.close();
        }
        else {
            currentInfoSocket = socket;
        }
    }

    /* (non-Javadoc)
     * @see com.torrotix.devilfish.services.file.FileServiceClientProtocol#abort()
     */
    public synchronized void abort() {

        // The flag is set before the slots are closed, so a setter still waiting for this lock
        // closes its own socket afterwards.
        setAborted(true);

        // Close failures are ignored, so one socket that fails to close does not stop the others
        // being closed; the slots themselves are left as they are.
        if (getCurrentPutSocket() != null) {
            try {
                getCurrentPutSocket().close();
            }
            catch (IOException e) {
                // ignore
            }
        }

        if (getCurrentGetSocket() != null) {
            try {
                getCurrentGetSocket().close();
            }
            catch (IOException e) {
                // ignore
            }
        }

        // Closing the recorded socket makes a blocked read or write in the owning operation fail
        // with an IOException.
        if (getCurrentInfoSocket() != null) {
            try {
                getCurrentInfoSocket().close();
            }
            catch (IOException e) {
                // ignore
            }
        }
    }

    /**
     * @return The endpoint.
     */
    protected DvlfServiceEndpoint getEndpoint() {
        // Returns null until an endpoint has been set.
        return endpoint;
    }

    /**
     * @param endpoint The endpoint to set.
     */
    protected void setEndpoint(DvlfServiceEndpoint endpoint) {
        // Called directly with a DvlfServiceEndpoint, this overload skips the cast in the public
        // setter.
        this.endpoint = endpoint;
    }
    
    /**
     * @param aborted The value to set.
     */
    protected void setAborted(boolean aborted) {
        // Not synchronized, unlike abort(); reading the flag at the start of an operation does not
        // take the lock either.
        this.aborted = aborted;
    }

    /**
     * @return The aborted.
     */
    protected boolean isAborted() {
        // Read at the start of each public operation and inside the synchronized setters.
        return aborted;
    }

    /**
     * Returns the currentPutSocket.
     * @return Socket
     */
    protected Socket getCurrentPutSocket() {
        // Read by abort() while it holds the instance lock.
        return currentPutSocket;
    }

    /**
     * Returns the currentGetSocket.
     * @return Socket
     */
    protected Socket getCurrentGetSocket() {
        // Read by abort() while it holds the instance lock.
        return currentGetSocket;
    }

    /**
     * Returns the currentInfoSocket.
     * @return Socket
     */
    protected Socket getCurrentInfoSocket() {
        // Read by abort() while it holds the instance lock.
        return currentInfoSocket;
    }
}
