/*
 * Asks the server how many lines a command's log file has. LogFileRequest resolves the path, and
 * an IOException from the count leaves execute without a reply object.
 */
package com.torrotix.devilfish.services.command.jms;

import com.torrotix.devilfish.common.Handle;
import com.torrotix.devilfish.services.command.CommandService;

import java.io.File;
import java.io.IOException;

/**
 * Asks for the number of lines of a command's log file.
 */
class GetLogLineCountRequest extends LogFileRequest {
    private static final long serialVersionUID = 1L;

    public GetLogLineCountRequest(Handle handle, File file) {
        super(handle, file);
    }

    @Override
    protected GetLogLineCountReply execute(CommandService service) throws IOException {
        return new GetLogLineCountReply(getLogFile(service).getLineCount());
    }
}
