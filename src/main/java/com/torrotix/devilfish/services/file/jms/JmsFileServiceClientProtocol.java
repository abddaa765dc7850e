/*
 * Carries out the file service client calls over a MessageService. Each operation wraps its
 * arguments in a matching request object and sends it through sendAndReplyExceptions to the stored
 * endpoint. It then casts the returned ServiceReply to the expected reply type and pulls out its
 * payload. The transport and endpoint live in fields filled by setters, so both must be set before
 * any operation runs. Their getters are protected so subclasses can reuse or override them.
 */
package com.torrotix.devilfish.services.file.jms;

import com.torrotix.commons.fileutils.FileDeletionResults;
import com.torrotix.devilfish.client.ServiceEndpoint;
import com.torrotix.devilfish.common.InternalServiceException;
import com.torrotix.devilfish.server.jms.ServiceReply;
import com.torrotix.devilfish.services.file.FileInfo;
import com.torrotix.devilfish.services.file.FileServiceClientProtocol;
import com.torrotix.devilfish.services.jms.MessageService;

import java.io.File;
import java.io.IOException;

public class JmsFileServiceClientProtocol
implements FileServiceClientProtocol {
    /**
     * The constructor leaves this null, so an operation called before setTransport fails with a
     * NullPointerException in sendAndReplyExceptions.
     */
    private MessageService transport;
    private ServiceEndpoint endpoint;

    public JmsFileServiceClientProtocol() {
    }

    public void setEndpoint(ServiceEndpoint endpoint) {
        this.endpoint = endpoint;
    }

    public void setTransport(MessageService transport) {
        this.transport = transport;
    }

    public FileDeletionResults deleteFile(File file)
    throws IOException, InternalServiceException {
        DeleteFileRequest request = new DeleteFileRequest(file);
        // Both delete operations expect a FileDeletionReply, and a reply of any other type raises
        // ClassCastException at this cast.
        FileDeletionReply reply = (FileDeletionReply) sendAndReplyExceptions(request);
        return reply.getResults();
    }

    public FileDeletionResults deleteFiles(File[] files)
    throws IOException, InternalServiceException {
        DeleteFilesRequest request = new DeleteFilesRequest(files);
        FileDeletionReply reply = (FileDeletionReply) sendAndReplyExceptions(request);
        return reply.getResults();
    }

    public FileInfo getDeepFileInfo(File file)
    throws IOException, InternalServiceException {
        GetDeepFileInfoRequest request = new GetDeepFileInfoRequest(file);
        FileInfoReply reply = (FileInfoReply) sendAndReplyExceptions(request);
        return reply.getInfo();
    }

    public FileInfo getFileInfo(File file)
    throws IOException, InternalServiceException {
        GetFileInfoRequest request = new GetFileInfoRequest(file);
        FileInfoReply reply = (FileInfoReply) sendAndReplyExceptions(request);
        return reply.getInfo();
    }

    public FileInfo[] getFileInfoList(File path)
    throws IOException, InternalServiceException {
        GetFileInfoListRequest request = new GetFileInfoListRequest(path);
        FileInfoListReply reply = (FileInfoListReply) sendAndReplyExceptions(request);
        return reply.getInfos();
    }

    public FileInfo[] getFilteredFileInfoList(File path, String[] includes, String[] excludes)
    throws IOException, InternalServiceException {
        GetFilteredFileInfoListRequest request =
            new GetFilteredFileInfoListRequest(path, includes, excludes);
        FileInfoListReply reply = (FileInfoListReply) sendAndReplyExceptions(request);
        return reply.getInfos();
    }

    /**
     * Every operation in this class sends through here: the request goes to the stored endpoint,
     * then replayException is called on the reply before it is returned, so that step runs ahead
     * of each caller's cast.
     */
    protected ServiceReply sendAndReplyExceptions(FileServiceRequest request)
    throws IOException, InternalServiceException {
        ServiceReply reply = getTransport().send(request, getEndpoint());
        reply.replayException();
        return reply;
    }

    protected MessageService getTransport() {
        return transport;
    }

    protected ServiceEndpoint getEndpoint() {
        return endpoint;
    }
}
