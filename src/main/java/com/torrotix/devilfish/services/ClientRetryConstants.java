package com.torrotix.devilfish.services;

/**
 * A class consisting only of constants used in the client retry process. The
 * command retry attempt count is stored here.
 */
public interface ClientRetryConstants {
    /**
     * System property that controls the number of times a command will be 
     * attempted if it receives an exception from the server.
     */
    public static final String COMMAND_ATTEMPT_PROPERTY = 
            "install.server.commandRetryAttempts";
    
    /*
     * The default value of the number of retry attempts is 3. This property 
     * can be changed by setting the install.server.commandRetryAttempts 
     * system property.
     */
    public static final int COMMAND_ATTEMPT_LIMIT = 
            Integer.parseInt(
                    System.getProperty(
                            COMMAND_ATTEMPT_PROPERTY, "3"));
}
