package com.torrotix.devilfish.services.command.ssh;

import com.torrotix.devilfish.services.command.CommandExecutionThread;
import com.torrotix.devilfish.services.command.CommandInfo;
import com.torrotix.devilfish.services.command.CommandService;

import org.apache.http.impl.client.DefaultHttpClient;

/**
 * A command service whose execution threads are supplied by subclasses.
 */
public abstract class SshCommandService extends CommandService {
    /**
     * CTOR.
     */
    public SshCommandService() {
    }


    /**
     * CTOR.
     * @param httpClient http client passed to the base service.
     */
    public SshCommandService(DefaultHttpClient httpClient) {
        // The client is handed unchanged to the base service.
        super(httpClient);
    }


    /**
     * Kept abstract so each concrete subclass must supply the thread that runs a command.
     */
    @Override
    protected abstract CommandExecutionThread
            newCommandExecutionThread(String threadName, String ndc, CommandInfo info);

}
