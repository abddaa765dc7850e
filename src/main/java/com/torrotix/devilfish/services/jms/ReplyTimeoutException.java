package com.torrotix.devilfish.services.jms;

import java.io.IOException;

/**
 * Thrown when no reply to a request arrives within its timeout.
 */
public class ReplyTimeoutException extends IOException {
    private static final long serialVersionUID = 1L;

    public ReplyTimeoutException(String message) {
        super(message);
    }
}
