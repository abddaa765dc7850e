/*
 * Keeps a command handle and a log file path, both required to be non-null, and turns them into an
 * ILogFile on the server through getLogFile, which subclasses call inside execute.
 */
package com.torrotix.devilfish.services.command.jms;

import com.torrotix.commons.logfile.ILogFile;
import com.torrotix.commons.logfile.LogFileFactory;
import com.torrotix.devilfish.common.Handle;
import com.torrotix.devilfish.services.command.CommandService;

import java.io.File;

/**
 * Base of the requests that read a command's log file: a relative file lies in the folder of the
 * command's handle.
 */
abstract class LogFileRequest extends CommandServiceRequest {
    private static final long serialVersionUID = 1L;

    private final Handle handle;
    private final File file;

    public LogFileRequest(Handle handle, File file) {
        if (handle == null) {
            throw new NullPointerException("handle");
        }
        if (file == null) {
            throw new NullPointerException("file");
        }
        this.handle = handle;
        this.file = file;
    }

    protected ILogFile getLogFile(CommandService service) {
        File result = file;
        if (!file.isAbsolute()) {
            result = new File(service.getStoragePathForHandle(handle), file.getPath());
        }
        return LogFileFactory.getInstance(result);
    }
}
