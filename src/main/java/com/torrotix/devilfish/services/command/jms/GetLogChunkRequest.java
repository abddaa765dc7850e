package com.torrotix.devilfish.services.command.jms;

import com.torrotix.devilfish.common.Handle;
import com.torrotix.devilfish.services.command.CommandService;

import java.io.File;
import java.io.IOException;

/**
 * Asks for a range of lines of a command's log file.
 */
class GetLogChunkRequest extends LogFileRequest {
    private static final long serialVersionUID = 1L;

    private final long startLine;
    private final long lineCount;

    /**
     * @param startLine the number of lines to skip
     * @param lineCount the most lines to give
     */
    public GetLogChunkRequest(Handle handle, File file, long startLine, long lineCount) {
        super(handle, file);
        this.startLine = startLine;
        this.lineCount = lineCount;
    }

    @Override
    protected GetLogChunkReply execute(CommandService service) throws IOException {
        return new GetLogChunkReply(getLogFile(service).getLines(startLine, lineCount));
    }
}
