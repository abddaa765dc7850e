package com.torrotix.devilfish.services.method;

import com.torrotix.devilfish.server.Service;

import java.lang.reflect.InvocationTargetException;

import org.apache.log4j.Logger;

public class MethodCallService
implements Service {
    
    /** log4j logger */
    private static final Logger log = Logger.getLogger(MethodCallService.class.getName());

    @Override
    public String getServiceName() {
        return "Method";
    }
     
    /**
     * Perform the call to the method defined in methodCall.
     *
     * @param methodCall object which represents the method to call and
     *                   selects the target instance to call the method in.
     * @return a MethodCallResult containing the result or the exception.
     */
    public MethodCallResult callMethod(MethodCall methodCall) {
        MethodCallResult response = null;

        try {
            Object value = methodCall.invoke();
            log.debug("value: " + value);
            response = new MethodCallResult(value);
        }
        catch (NoSuchMethodException e) {
            response = new MethodCallResult(e);
        }
        catch (IllegalAccessException e) {
            response = new MethodCallResult(e);
        }
        catch (InvocationTargetException e) {
            log.debug("callMethod: " + e);

            RemoteException exception = new RemoteException(e);
            response = new MethodCallResult(exception);
        }

        return response;
    }
}
