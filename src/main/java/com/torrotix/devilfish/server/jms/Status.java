package com.torrotix.devilfish.server.jms;

/**
 * The outcome of a service reply.
 */
public enum Status {
    
    /**
     * Successfully executed requests
     */
    OK (200, "OK"),
    
    /**
     * The requested service was not found
     */
    SERVICE_NOT_FOUND(401, "Service not found"),
    
    /**
     * The method on the requested service was not found
     */
    SERVICE_METHOD_NOT_FOUND(402, "Service method not found"),
    
    /**
     * An uncaught or internal server error occurred
     */
    INTERNAL_ERROR(500, "Internal Server Error");
    
    /**
     * The status code
     */
    private final int code;
    
    /**
     * The message associated with the status
     */
    private final String message;
    
    /**
     * Constructor
     * @param theCode the status code
     * @param theMessage the message associated with the status
     */
    Status(int theCode, String theMessage) {
        code = theCode;
        message = theMessage;
    }
    
    /**
     * Gets the status code
     * @return the status code
     */
    public int getCode() {
        return code;
    }
    
    /**
     * Gets the message associated with the status
     * @return the message
     */
    public String getMessage() {
        return message;
    }
}
