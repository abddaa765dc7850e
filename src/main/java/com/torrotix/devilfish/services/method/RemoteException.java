package com.torrotix.devilfish.services.method;

/**
 * RemoteException represents an exception on a remote MethodCallService node.
 */
public class RemoteException
extends java.lang.Exception {
    private static final long serialVersionUID = 5030868515509335778L;

    public RemoteException() {
    }

    /**
     * Create a RemoteException based on some other Throwable. This will
     * generate a message based on the cause of Throwable. If there is no
     * cause, the message will be Throwable's class and detail message.
     * The stack trace will be that of the cause, or Throwable's if there
     * is no cause.
     *
     * @param t the Throwable to base this exception on
     */
    public RemoteException(Throwable t) {
        // create a new exception with a useful message
        super(t.getCause() == null ? t.getClass().getName() + ": " + t.getMessage()
                                   : t.getCause().getMessage());

        // set the stack trace to that of the cause
        Throwable cause = t.getCause();
        if (cause == null)
            cause = t;

        setStackTrace(cause.getStackTrace());
    }

    public RemoteException(String message) {
        super(message);
    }
}
