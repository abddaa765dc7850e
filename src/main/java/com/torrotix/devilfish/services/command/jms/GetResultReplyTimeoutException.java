package com.torrotix.devilfish.services.command.jms;

import java.io.IOException;

/**
 * Thrown when the requests for a command's result timed out too many times in a row.
 */
public class GetResultReplyTimeoutException extends IOException {
    private static final long serialVersionUID = 1L;

    private final int tries;
    private final long timeout;

    /**
     * @param tries the requests that timed out in a row
     * @param timeout the timeout of each, in milliseconds
     * @param cause the last timeout
     */
    public GetResultReplyTimeoutException(int tries, long timeout, Throwable cause) {
        super("No reply to " + tries + " command result requests in a row, each waiting "
                + timeout + " ms", cause);
        this.tries = tries;
        this.timeout = timeout;
    }

    public int getTries() {
        return tries;
    }

    public long getTimeout() {
        return timeout;
    }
}
