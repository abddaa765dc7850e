/*
 * Reads a service method name from the connection, answers it with an OK status and then runs that
 * method's own exchange against the held FileService. Single-value queries go through writeResult,
 * which pairs a status with a serialized object. Transfers stream raw bytes between the connection
 * and files, framed either by a length sent ahead or by the end of the stream. An unknown name
 * gets one SERVICE_METHOD_NOT_FOUND status, and nothing after it is read.
 */
package com.torrotix.devilfish.services.file.dvlf;

import com.torrotix.commons.fileutils.FileDeletionResults;
import com.torrotix.commons.io.StreamPumper;
import com.torrotix.devilfish.common.NetworkUtils;
import com.torrotix.devilfish.common.StatusCode;
import com.torrotix.devilfish.server.dvlf.Handler;
import com.torrotix.devilfish.services.file.FileInfo;
import com.torrotix.devilfish.services.file.FileService;
import com.torrotix.devilfish.services.file.FileServiceConstants;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketAddress;

import org.apache.log4j.Logger;

/**
 * The server side of the file service on the socket protocol: answers each method that
 * DvlfFileServiceClientProtocol sends, reading and writing in the order that the client writes
 * and reads. A failure is answered by DelegatingConnectionHandler with INTERNAL_ERROR and the
 * exception, which the client reads in place of the next status.
 */
public class FileServiceHandler implements Handler {
    private static final Logger log = Logger.getLogger(FileServiceHandler.class.getName());

    /**
     * Every branch of handleConnection calls into this service; it is set once by the constructor.
     */
    private FileService service = null;

    public FileServiceHandler(FileService service) {
        this.service = service;
    }

    @Override
    public void handleConnection(InputStream in, OutputStream out,
            SocketAddress remoteAddress)
            throws IOException, ClassNotFoundException {
        // The method name is the first thing read. Everything after it follows the sequence that
        // the matching branch fixes, so the client must keep the same order or the stream falls
        // out of step.
        String msgType = NetworkUtils.readServiceMethodName(in);
        log.debug("File service method " + msgType + " from " + remoteAddress);

        // Each known name gets its OK before any of its arguments are read, so the client learns
        // the method exists before it sends them.
        if (FileServiceConstants.FILE_GET_NAME.equals(msgType)) {
            NetworkUtils.writeStatus(StatusCode.OK, out);
            doGetFile(in, out);
        }
        else if (FileServiceConstants.FILE_PUT_NAME.equals(msgType)) {
            NetworkUtils.writeStatus(StatusCode.OK, out);
            // With false, no size is read, and the bytes run to the end of the client's output.
            doPutFile(in, out, false);
        }
        else if (FileServiceConstants.FILE_PUT_NAME_WITH_SIZE.equals(msgType)) {
            NetworkUtils.writeStatus(StatusCode.OK, out);
            // With true, a Long size follows the destination and bounds the bytes that are read.
            doPutFile(in, out, true);
        }
        else if (FileServiceConstants.FILE_DELETE_NAME.equals(msgType)) {
            NetworkUtils.writeStatus(StatusCode.OK, out);
            doDeleteFile(in, out);
        }
        else if (FileServiceConstants.FILE_DELETE_ARRAY_NAME.equals(msgType)) {
            NetworkUtils.writeStatus(StatusCode.OK, out);
            doDeleteFiles(in, out);
        }
        else if (FileServiceConstants.GET_FILE_INFO_NAME.equals(msgType)) {
            NetworkUtils.writeStatus(StatusCode.OK, out);
            // The plain info query, the deep one and the list query share one shape: one File is
            // read, the service is called, and writeResult sends a status and the result.
            File file = NetworkUtils.readObject(in, File.class);
            writeResult(service.getFileInfo(file), out);
        }
        else if (FileServiceConstants.GET_DEEP_FILE_INFO_NAME.equals(msgType)) {
            NetworkUtils.writeStatus(StatusCode.OK, out);
            File file = NetworkUtils.readObject(in, File.class);
            writeResult(service.getDeepFileInfo(file), out);
        }
        else if (FileServiceConstants.GET_FILE_INFO_LIST_NAME.equals(msgType)) {
            NetworkUtils.writeStatus(StatusCode.OK, out);
            File file = NetworkUtils.readObject(in, File.class);
            writeResult(service.getFileList(file), out);
        }
        else if (FileServiceConstants.GET_FILTERED_FILE_INFO_LIST.equals(msgType)) {
            NetworkUtils.writeStatus(StatusCode.OK, out);
            File file = NetworkUtils.readObject(in, File.class);
            // Includes are read before excludes, right after the directory; if either side swapped
            // them, the filter would invert without any error.
            String[] includes = NetworkUtils.readObject(in, String[].class);
            String[] excludes = NetworkUtils.readObject(in, String[].class);
            writeResult(service.getFilteredFileInfoList(file, includes, excludes), out);
        }
        else if (FileServiceConstants.GET_FILE_ARRAY.equals(msgType)) {
            NetworkUtils.writeStatus(StatusCode.OK, out);
            doGetFileArray(in, out);
        }
        else if (FileServiceConstants.GET_FILES.equals(msgType)) {
            NetworkUtils.writeStatus(StatusCode.OK, out);
            doGetFiles(in, out);
        }
        else if (FileServiceConstants.PUT_FILES.equals(msgType)) {
            NetworkUtils.writeStatus(StatusCode.OK, out);
            doPutFiles(in, out);
        }
        else {
            // Any arguments the client sent after an unknown name stay unread by this method.
            NetworkUtils.writeStatus(StatusCode.SERVICE_METHOD_NOT_FOUND, out);
        }
    }

    /**
     * The single-answer methods use this, so each of them ends with a second OK after the one sent
     * for the method name.
     */
    private void writeResult(Object result, OutputStream out) throws IOException {
        NetworkUtils.writeStatus(StatusCode.OK, out);
        NetworkUtils.writeObject(result, out);
    }

    /**
     * The file: the status, then its bytes up to the end of the connection.
     */
    private void doGetFile(InputStream in, OutputStream out)
    throws IOException, ClassNotFoundException {
        File file = NetworkUtils.readObject(in, File.class);
        // The stream is opened before the status is written. If getFile throws, no OK goes out,
        // and the failure is what the client reads in its place.
        InputStream fin = service.getFile(file);
        try {
            NetworkUtils.writeStatus(StatusCode.OK, out);
            // No length is sent, so the client can tell the file is done only when the stream
            // ends; nothing can follow it on this connection.
            StreamPumper.pump(fin, out);
        }
        finally {
            // Closed even when pumping fails partway, so a broken connection does not leave the
            // file open.
            fin.close();
        }
    }

    /**
     * The destination (and the size), then the bytes: up to the size, or else to the end of the
     * client's output; then the status.
     */
    private void doPutFile(InputStream in, OutputStream out, boolean withSize)
    throws IOException, ClassNotFoundException {
        File file = NetworkUtils.readObject(in, File.class);
        // Without a size the service gets null and reads in up to the end of the client's output.
        // With a size of, for example, 1024, it takes those 1024 bytes.
        Long size = withSize ? NetworkUtils.readObject(in, Long.class) : null;
        service.putFile(file, in, size);
        // The status comes only after putFile returns, so it confirms the bytes were stored, not
        // just received.
        NetworkUtils.writeStatus(StatusCode.OK, out);
    }

    private void doDeleteFile(InputStream in, OutputStream out)
    throws IOException, ClassNotFoundException {
        File file = NetworkUtils.readObject(in, File.class);
        writeResult(service.deleteFile(file), out);
    }

    /**
     * The count, answered by a status; each file, answered by a status; then the results of all.
     */
    private void doDeleteFiles(InputStream in, OutputStream out)
    throws IOException, ClassNotFoundException {
        // A count of 0 still gets this OK, followed by an empty results object.
        int count = NetworkUtils.readObject(in, Integer.class).intValue();
        NetworkUtils.writeStatus(StatusCode.OK, out);

        FileDeletionResults results = new FileDeletionResults();
        for (int i = 0; i < count; i++) {
            File file = NetworkUtils.readObject(in, File.class);
            FileDeletionResults fileResults = service.deleteFile(file);
            // Results from each file are merged into one object; a null result adds nothing.
            if (fileResults != null) {
                results.addAll(fileResults);
            }
            // One OK per file, written only after that file's deletion has finished.
            NetworkUtils.writeStatus(StatusCode.OK, out);
        }
        // No status comes before the merged results; the client reads the object directly after
        // the last per-file OK.
        NetworkUtils.writeObject(results, out);
    }

    /**
     * The count; then for each file its name, answered by a status, its length and its bytes.
     */
    private void doGetFileArray(InputStream in, OutputStream out)
    throws IOException, ClassNotFoundException {
        // Unlike the other batch methods, the count here is a Long and gets no status of its own.
        // With a count of 0, nothing more is written after the method's OK.
        long count = NetworkUtils.readObject(in, Long.class).longValue();
        for (long i = 0; i < count; i++) {
            File file = NetworkUtils.readObject(in, File.class);
            // The stream is opened before anything for this file is written, so a missing file
            // fails in place of its status.
            InputStream fin = service.getFile(file);
            try {
                // The length is sent ahead and also bounds the pump, so the client can read
                // exactly that many bytes and then the next file's status.
                long length = service.resolveFile(file).length();
                NetworkUtils.writeStatus(StatusCode.OK, out);
                NetworkUtils.writeObject(Long.valueOf(length), out);
                StreamPumper.pump(fin, out, length);
            }
            finally {
                fin.close();
            }
        }
    }

    /**
     * The directory and its patterns, answered by a status and the count of the matching files;
     * then each file's info followed by its bytes.
     */
    private void doGetFiles(InputStream in, OutputStream out)
    throws IOException, ClassNotFoundException {
        File dir = NetworkUtils.readObject(in, File.class);
        String[] includes = NetworkUtils.readObject(in, String[].class);
        String[] excludes = NetworkUtils.readObject(in, String[].class);

        // The list is built before any status is written, so a failure while listing is reported
        // in place of the OK.
        FileInfo[] infos = service.getFilteredFileInfoList(dir, includes, excludes);
        NetworkUtils.writeStatus(StatusCode.OK, out);
        // The count goes as a Long, so the client knows how many info-plus-bytes entries to read.
        NetworkUtils.writeObject(Long.valueOf(infos.length), out);
        for (FileInfo info : infos) {
            NetworkUtils.writeObject(info, out);
            // Directories send only their info. Plain files send their info and then exactly
            // info.length() bytes, which mark where the next entry begins.
            if (!info.isDirectory()) {
                // The bytes are read straight from info.getPath(), not through the service's
                // getFile as the other transfers do.
                InputStream fin = new BufferedInputStream(new FileInputStream(info.getPath()));
                try {
                    StreamPumper.pump(fin, out, info.length());
                }
                finally {
                    fin.close();
                }
            }
        }
    }

    /**
     * The count, answered by a status; then for each file its destination, its length and its
     * bytes, answered by a status.
     */
    private void doPutFiles(InputStream in, OutputStream out)
    throws IOException, ClassNotFoundException {
        // The count is an Integer here and is answered by one OK before the first file.
        int count = NetworkUtils.readObject(in, Integer.class).intValue();
        NetworkUtils.writeStatus(StatusCode.OK, out);
        for (int i = 0; i < count; i++) {
            File file = NetworkUtils.readObject(in, File.class);
            // Every file in this batch carries its size, because many files share one stream;
            // reading to the end would swallow the files after it.
            Long size = NetworkUtils.readObject(in, Long.class);
            service.putFile(file, in, size);
            // Each file's OK follows its putFile, so a failure on one file stops the batch before
            // its status.
            NetworkUtils.writeStatus(StatusCode.OK, out);
        }
    }
}
