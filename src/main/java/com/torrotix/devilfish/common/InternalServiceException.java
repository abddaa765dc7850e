package com.torrotix.devilfish.common;

/**
 * Thrown to a client when a service fails on the server side. It is serialized back to the client
 * in replies.
 */
public class InternalServiceException extends Exception {
    private static final long serialVersionUID = 4211837094478921534L;

    public InternalServiceException() {
        super();
    }

    public InternalServiceException(String message) {
        super(message);
    }
}
