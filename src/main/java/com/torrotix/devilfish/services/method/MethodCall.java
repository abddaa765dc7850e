package com.torrotix.devilfish.services.method;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;

import org.apache.log4j.Logger;

/**
 * MethodCall is an object that represents a serializable method call which
 * can be invoked with a supplied target object.
 */
public class MethodCall
implements Serializable {
    /** For Serializable */
    private static final long serialVersionUID = 6876024250231820554L;

    /** log4j logger */
    private static final Logger log = Logger.getLogger(MethodCall.class.getName());

    /** The name of the method to call */
    private String methodName = null;

    /** The Class objects representing the types of the parameters */
    private Class[] parameterTypes = null;

    /** The values of the parameters which will be passed to methodName */
    private Object[] arguments = null;

    /** The target object selector, allows selection of a target object  */
    private TargetObjectSelector targetObjectSelector = null;

    public MethodCall(String methodName, Class[] parameterTypes, Object[] arguments,
            TargetObjectSelector targetObjectSelector) {
        this.methodName = methodName;
        this.parameterTypes    = parameterTypes;
        this.arguments         = arguments;
        this.targetObjectSelector = targetObjectSelector;
    }

    public MethodCall(Method method, Object[] arguments,
            TargetObjectSelector targetObjectSelector) {
        this.methodName        = method.getName();
        this.parameterTypes    = method.getParameterTypes();
        this.arguments         = arguments;
        this.targetObjectSelector = targetObjectSelector;
    }

    public void setMethodName(String name) {
        this.methodName = name;
    }

    public String getMethodName() {
        return methodName;
    }

    public void setParameterTypes(Class[] types) {
        this.parameterTypes = types;
    }

    public Class[] getParameterTypes() {
        return parameterTypes;
    }

    public void setArguments(Object[] arguments) {
        this.arguments = arguments;
    }

    public Object[] getArguments() {
        return arguments;
    }

    public void setTargetObjectSelector(TargetObjectSelector tos) {
        this.targetObjectSelector = tos;
    }

    public TargetObjectSelector getTargetObjectSelector() {
        return targetObjectSelector;
    }

    /**
     * Perform the method invocation on the target object as supplied by the
     * TargetObjectSelector. Uses methodName, parameterTypes, arguments.
     *
     * @return Object with method result.
     * @throws NoSuchMethodException from java.lang.Class.getMethod().
     * @throws IllegalAccessException from java.lang.reflect.Method.invoke().
     * @throws InvocationTargetException from java.lang.reflect.Method.invoke().
     */
    public Object invoke()
    throws NoSuchMethodException, IllegalAccessException,
           InvocationTargetException {
        try {
            Object targetObject = targetObjectSelector.getTargetObject();
            Class clazz = targetObject.getClass();

            Method method = clazz.getMethod(methodName, parameterTypes);

            return method.invoke(targetObject, arguments);
        }
        catch (NoSuchMethodException e) {
            log.debug("invoke: " + e);
            throw e;
        }
        catch (IllegalAccessException e) {
            log.debug("invoke: " + e);
            throw e;
        }
        catch (InvocationTargetException e) {
            log.debug("invoke: " + e);

            Object targetObject = targetObjectSelector.getTargetObject();
            Class clazz = targetObject.getClass();
            Method method = clazz.getMethod(methodName, parameterTypes);

            log.debug("invoke: targetObject=" + targetObject);
            log.debug("invoke: clazz=" + clazz);
            log.debug("invoke: method=" + method);
            log.debug("invoke: methodName=" + methodName);

            StringBuffer msg = new StringBuffer();
            msg.append("invoke: parameterTypes=[");
            if (parameterTypes.length > 0)
                msg.append(parameterTypes[0]);
            for (int i = 1; i < parameterTypes.length; i++)
                msg.append(", ").append(parameterTypes[i]);
            msg.append("]");
            log.debug(msg.toString());
 
            msg = new StringBuffer();
            msg.append("invoke: arguments=[");
            if (arguments != null && arguments.length > 0)
                msg.append(arguments[0]);
            for (int i = 1; arguments != null && i < arguments.length; i++)
                msg.append(", ").append(arguments[i]);
            msg.append("]");
            log.debug(msg.toString());

            log.debug("invoke: exception cause", e.getCause());

            throw e;
        }
    }

    /**
     * Get a string of this object properly formatted.
     */
    @Override
    public String toString() {
        return "MethodCall: methodName='" + methodName + "', parameterTypes=" +
               Arrays.asList(parameterTypes);
    }
}
