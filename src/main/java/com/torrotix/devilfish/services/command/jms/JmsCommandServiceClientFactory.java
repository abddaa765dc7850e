package com.torrotix.devilfish.services.command.jms;

import com.torrotix.devilfish.client.ServiceEndpoint;
import com.torrotix.devilfish.services.command.CommandServiceClient;
import com.torrotix.devilfish.services.command.CommandServiceClientFactory;
import com.torrotix.devilfish.services.jms.MessageService;

/**
 * Creates {@link JmsCommandServiceClient}s that share one transport and
 * command result settings.
 */
public class JmsCommandServiceClientFactory
extends CommandServiceClientFactory {

    /**
     * Shared by every client made here; only the endpoint differs per client.
     */
    private final MessageService transport;
    private final long commandResultTimeout;
    private final int commandResultMaxRetries;

    /**
     * @param transport message transport used by the clients.
     * @param commandResultTimeout timeout, in milliseconds, of each command
     *        result request.
     * @param commandResultMaxRetries maximum number of timed out command
     *        result requests before giving up; 0 retries forever.
     */
    public JmsCommandServiceClientFactory(MessageService transport,
            long commandResultTimeout,
            int commandResultMaxRetries) {
        // Same checks as the client constructor, so bad settings fail when the factory is built
        // rather than at the first client.
        if (transport == null) {
            throw new NullPointerException("transport");
        }
        if (commandResultTimeout <= 0) {
            throw new IllegalArgumentException("commandResultTimeout");
        }
        if (commandResultMaxRetries < 0) {
            throw new IllegalArgumentException("commandResultMaxRetries");
        }
        this.transport = transport;
        this.commandResultTimeout = commandResultTimeout;
        this.commandResultMaxRetries = commandResultMaxRetries;
    }

    @Override
    public CommandServiceClient newCommandServiceClient(
            ServiceEndpoint endpoint) {
        // A new client per call; a null endpoint fails here with NullPointerException.
        return new JmsCommandServiceClient(transport, endpoint,
                commandResultTimeout, commandResultMaxRetries);
    }

}
