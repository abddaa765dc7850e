package com.torrotix.devilfish.services.method;

import java.io.Serializable;

/**
 * The outcome of a MethodCall: the value that the method returned or the exception.
 */
public class MethodCallResult
implements Serializable {
    private static final long serialVersionUID = 3349519640733581734L;

    private Object value = null;

    private Exception exception = null;

    public MethodCallResult(Object value) {
        this.value = value;
    }

    public MethodCallResult(Exception exception) {
        this.exception = exception;
    }

    public Object getValue() {
        return value;
    }

    public Exception getException() {
        return exception;
    }
}
