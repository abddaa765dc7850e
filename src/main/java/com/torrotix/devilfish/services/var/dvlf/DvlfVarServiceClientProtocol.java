/*
 * Client side of the var service over a Dvlf socket. Each operation opens its own connection to
 * the endpoint given to setEndpoint, sends the service name, a method name and any serialized
 * arguments, then reads a status code and, for GET, RESOLVE and LIST, one serialized result.
 * INTERNAL_ERROR is followed by a serialized InternalServiceException, which is rethrown to the
 * caller; any other non-OK status becomes a new InternalServiceException. The input stream and
 * socket are released in a finally block on every path, and no state besides the endpoint is kept
 * between calls.
 */
package com.torrotix.devilfish.services.var.dvlf;

import com.torrotix.commons.net.SocketClosingInputStream;
import com.torrotix.devilfish.client.DvlfServiceEndpoint;
import com.torrotix.devilfish.client.ServiceEndpoint;
import com.torrotix.devilfish.client.ServiceEndpointUtils;
import com.torrotix.devilfish.common.InternalServiceException;
import com.torrotix.devilfish.common.NetworkUtils;
import com.torrotix.devilfish.common.StatusCode;
import com.torrotix.devilfish.services.var.VarService;
import com.torrotix.devilfish.services.var.VarServiceClientProtocol;
import com.torrotix.devilfish.services.var.Variable;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;

/**
 * Var service client protocol over a Dvlf socket connection.
 * Each call opens a new connection to the endpoint.
 */
public class DvlfVarServiceClientProtocol implements VarServiceClientProtocol {
    /**
     * Null until setEndpoint is called; every operation reads it through getEndpoint, so calls
     * made before then pass null to getSocketConnection.
     */
    private DvlfServiceEndpoint endpoint;

    /**
     * @see com.torrotix.devilfish.services.var.VarServiceClientProtocol#setEndpoint(com.torrotix.devilfish.client.ServiceEndpoint)
     */
    public void setEndpoint(ServiceEndpoint endpoint) {
        // The cast makes any ServiceEndpoint that is not a DvlfServiceEndpoint fail here with
        // ClassCastException, at setup rather than on the first call; a null endpoint passes the
        // cast.
        this.endpoint = (DvlfServiceEndpoint) endpoint;
    }

    public String getServiceName() {
        // Sent first on every connection, ahead of the method name, so the receiving side knows
        // which service the request is for.
        return VarService.SERVICE_NAME;
    }

    /**
     * @see com.torrotix.devilfish.services.var.VarServiceClientProtocol#getVarValue(java.lang.String)
     */
    public String getVarValue(String varName)
            throws IOException, InternalServiceException {
        // Stays null if getSocketConnection returns null, and the method then returns null without
        // sending anything.
        String result = null;
        // Declared outside the try so the finally block can release whatever was opened before a
        // failure; either may still be null there.
        Socket socket = null;
        InputStream input = null;
        try {
            socket = ServiceEndpointUtils.getInstance().getSocketConnection(getEndpoint());
            if (socket != null) {
                // Output is buffered, so bytes reach the socket only when the buffer fills or is
                // flushed.
                BufferedOutputStream out = new BufferedOutputStream(socket.getOutputStream());
                // Reads are buffered, and the stream is wrapped together with the socket. Only
                // input is kept for the finally block, and the name writers receive input as well
                // as out.
                input = new SocketClosingInputStream(new BufferedInputStream(socket.getInputStream()), socket);
                // write service name
                NetworkUtils.writeServiceName(getServiceName(), out, input);
                // write method signature
                NetworkUtils.writeServiceMethodName("GET", out, input);
                // write var name argument
                NetworkUtils.writeObject(varName, out);
                // read status
                StatusCode status = NetworkUtils.readStatus(input);
                // Only OK lets the method go on to read a result; every other status ends the call
                // with an exception.
                if (!status.equals(StatusCode.OK)) {
                    if (status.equals(StatusCode.INTERNAL_ERROR)) {
                        InternalServiceException exception = null;
                        try {
                            // After INTERNAL_ERROR the service sends the exception object itself;
                            // a serialized object of another type makes this cast throw
                            // ClassCastException.
                            exception = (InternalServiceException) NetworkUtils
                                .readObject(input);
                        } catch (ClassNotFoundException e) {
                            // ClassNotFoundException is not in the throws clause, so it is wrapped
                            // in an unchecked IllegalStateException that keeps the original as its
                            // cause.
                            throw ((IllegalStateException) new IllegalStateException().initCause(e));
                        }
                        // Rethrows the service's exception with its deserialized class and
                        // message. If the object read was null, the throw raises
                        // NullPointerException instead.
                        throw exception;
                    } else {
                        // Covers every status other than OK and INTERNAL_ERROR, such as
                        // SERVICE_METHOD_NOT_FOUND; nothing more is read from the stream.
                        throw new InternalServiceException(
                            "Unrecognized status code from service: " + status);
                    }
                }
                try {
                    // Read only after an OK status; the cast accepts null, so a null sent by the
                    // service is returned as is.
                    result = (String) NetworkUtils.readObject(input);
                } catch (ClassNotFoundException e) {
                    throw ((IllegalStateException) new IllegalStateException().initCause(e));
                }
            }
        } finally {
            // Runs on success, on any exception, and when no socket was obtained. input is null
            // here if the socket was null or setup failed before the stream was wrapped.
            ServiceEndpointUtils.getInstance().closeInputStream(input);
            // The socket is handed back after its input stream, and is null here when
            // getSocketConnection returned null or threw.
            ServiceEndpointUtils.getInstance().closeSocketConnection(socket);
        }
        return result;
    }

    /**
     * @see com.torrotix.devilfish.services.var.VarServiceClientProtocol#resolve(java.lang.String)
     */
    public String resolve(String textToResolve)
            throws IOException, InternalServiceException {
        // Same exchange as getVarValue, but with method RESOLVE and the text as the argument; the
        // service's answer is returned unchanged, or null when no socket was obtained.
        String result = null;
        Socket socket = null;
        InputStream input = null;
        try {
            socket = ServiceEndpointUtils.getInstance().getSocketConnection(getEndpoint());
            if (socket != null) {
                BufferedOutputStream out = new BufferedOutputStream(socket.getOutputStream());
                input = new SocketClosingInputStream(new BufferedInputStream(socket.getInputStream()), socket);
                // write service name
                NetworkUtils.writeServiceName(getServiceName(), out, input);
                // write method signature
                NetworkUtils.writeServiceMethodName("RESOLVE", out, input);
                // write text argument
                NetworkUtils.writeObject(textToResolve, out);
                // read status
                StatusCode status = NetworkUtils.readStatus(input);
                if (!status.equals(StatusCode.OK)) {
                    if (status.equals(StatusCode.INTERNAL_ERROR)) {
                        InternalServiceException exception = null;
                        try {
                            exception = (InternalServiceException) NetworkUtils
                                .readObject(input);
                        } catch (ClassNotFoundException e) {
                            throw ((IllegalStateException) new IllegalStateException().initCause(e));
                        }
                        throw exception;
                    } else {
                        throw new InternalServiceException(
                            "Unrecognized status code from service: " + status);
                    }
                }
                try {
                    // A result that is not a String makes this cast throw ClassCastException,
                    // which is not wrapped and reaches the caller after the finally block runs.
                    result = (String) NetworkUtils.readObject(input);
                } catch (ClassNotFoundException e) {
                    throw ((IllegalStateException) new IllegalStateException().initCause(e));
                }
            }
        } finally {
            ServiceEndpointUtils.getInstance().closeInputStream(input);
            ServiceEndpointUtils.getInstance().closeSocketConnection(socket);
        }
        return result;
    }

    /**
     * @see com.torrotix.devilfish.services.var.VarServiceClientProtocol#setVarValue(java.lang.String, java.lang.String)
     */
    public void setVarValue(String varName, String varValue)
            throws IOException, InternalServiceException {
        // No result is read: an OK status alone means the set succeeded, and a null socket makes
        // the call return normally with nothing sent.
        Socket socket = null;
        InputStream input = null;
        try {
            socket = ServiceEndpointUtils.getInstance().getSocketConnection(getEndpoint());
            if (socket != null) {
                // The name is written before the value, so the service side must read the two
                // objects in that order.
                BufferedOutputStream out = new BufferedOutputStream(socket.getOutputStream());
                input = new SocketClosingInputStream(new BufferedInputStream(socket.getInputStream()), socket);
                // write service name
                NetworkUtils.writeServiceName(getServiceName(), out, input);
                // write method signature
                NetworkUtils.writeServiceMethodName("SET", out, input);
                // write var name argument
                NetworkUtils.writeObject(varName, out);
                // write var value argument
                NetworkUtils.writeObject(varValue, out);
                // read status
                StatusCode status = NetworkUtils.readStatus(input);
                if (!status.equals(StatusCode.OK)) {
                    if (status.equals(StatusCode.INTERNAL_ERROR)) {
                        InternalServiceException exception = null;
                        try {
                            exception = (InternalServiceException) NetworkUtils
                                .readObject(input);
                        } catch (ClassNotFoundException e) {
                            throw ((IllegalStateException) new IllegalStateException().initCause(e));
                        }
                        // Same error path as the other operations: the deserialized service
                        // exception reaches the caller unchanged.
                        throw exception;
                    } else {
                        throw new InternalServiceException(
                            "Unrecognized status code from service: " + status);
                    }
                }
                // done
            }
        } finally {
            ServiceEndpointUtils.getInstance().closeInputStream(input);
            ServiceEndpointUtils.getInstance().closeSocketConnection(socket);
        }
    }

    /**
     * @see com.torrotix.devilfish.services.var.VarServiceClientProtocol#removeVar(java.lang.String)
     */
    public void removeVar(String varName)
            throws IOException, InternalServiceException {
        // Sends REMOVE with the variable name as its only argument and, like setVarValue, reads
        // nothing after the status.
        Socket socket = null;
        InputStream input = null;
        try {
            socket = ServiceEndpointUtils.getInstance().getSocketConnection(getEndpoint());
            if (socket != null) {
                BufferedOutputStream out = new BufferedOutputStream(socket.getOutputStream());
                input = new SocketClosingInputStream(new BufferedInputStream(socket.getInputStream()), socket);
                // write service name
                NetworkUtils.writeServiceName(getServiceName(), out, input);
                // write method signature
                NetworkUtils.writeServiceMethodName("REMOVE", out, input);
                // write var name argument
                NetworkUtils.writeObject(varName, out);
                // read status
                StatusCode status = NetworkUtils.readStatus(input);
                if (!status.equals(StatusCode.OK)) {
                    if (status.equals(StatusCode.INTERNAL_ERROR)) {
                        InternalServiceException exception = null;
                        try {
                            exception = (InternalServiceException) NetworkUtils
                                .readObject(input);
                        } catch (ClassNotFoundException e) {
                            throw ((IllegalStateException) new IllegalStateException().initCause(e));
                        }
                        throw exception;
                    } else {
                        throw new InternalServiceException(
                            "Unrecognized status code from service: " + status);
                    }
                }
                // done
            }
        } finally {
            ServiceEndpointUtils.getInstance().closeInputStream(input);
            ServiceEndpointUtils.getInstance().closeSocketConnection(socket);
        }
    }

    /**
     * @see com.torrotix.devilfish.services.var.VarServiceClientProtocol#resetToDefaults()
     */
    public void resetToDefaults()
            throws IOException, InternalServiceException {
        // Sends only the service and method names; RESET takes no arguments, so the status is read
        // right after the method name.
        Socket socket = null;
        InputStream input = null;
        try {
            socket = ServiceEndpointUtils.getInstance().getSocketConnection(getEndpoint());
            if (socket != null) {
                BufferedOutputStream out = new BufferedOutputStream(socket.getOutputStream());
                input = new SocketClosingInputStream(new BufferedInputStream(socket.getInputStream()), socket);
                // write service name
                NetworkUtils.writeServiceName(getServiceName(), out, input);
                // write method signature
                NetworkUtils.writeServiceMethodName("RESET", out, input);
                // read status
                StatusCode status = NetworkUtils.readStatus(input);
                if (!status.equals(StatusCode.OK)) {
                    if (status.equals(StatusCode.INTERNAL_ERROR)) {
                        InternalServiceException exception = null;
                        try {
                            exception = (InternalServiceException) NetworkUtils
                                .readObject(input);
                        } catch (ClassNotFoundException e) {
                            throw ((IllegalStateException) new IllegalStateException().initCause(e));
                        }
                        throw exception;
                    } else {
                        throw new InternalServiceException(
                            "Unrecognized status code from service: " + status);
                    }
                }
                // done
            }
        } finally {
            ServiceEndpointUtils.getInstance().closeInputStream(input);
            ServiceEndpointUtils.getInstance().closeSocketConnection(socket);
        }
    }

    /**
     * @see com.torrotix.devilfish.services.var.VarServiceClientProtocol#persist()
     */
    public void persist()
            throws IOException, InternalServiceException {
        // Same argument-free exchange as resetToDefaults, with method PERSIST; success is
        // signalled only by the OK status.
        Socket socket = null;
        InputStream input = null;
        try {
            socket = ServiceEndpointUtils.getInstance().getSocketConnection(getEndpoint());
            if (socket != null) {
                BufferedOutputStream out = new BufferedOutputStream(socket.getOutputStream());
                input = new SocketClosingInputStream(new BufferedInputStream(socket.getInputStream()), socket);
                // write service name
                NetworkUtils.writeServiceName(getServiceName(), out, input);
                // write method signature
                NetworkUtils.writeServiceMethodName("PERSIST", out, input);
                // read status
                StatusCode status = NetworkUtils.readStatus(input);
                if (!status.equals(StatusCode.OK)) {
                    if (status.equals(StatusCode.INTERNAL_ERROR)) {
                        InternalServiceException exception = null;
                        try {
                            exception = (InternalServiceException) NetworkUtils
                                .readObject(input);
                        } catch (ClassNotFoundException e) {
                            throw ((IllegalStateException) new IllegalStateException().initCause(e));
                        }
                        throw exception;
                    } else {
                        throw new InternalServiceException(
                            "Unrecognized status code from service: " + status);
                    }
                }
                // done
            }
        } finally {
            ServiceEndpointUtils.getInstance().closeInputStream(input);
            ServiceEndpointUtils.getInstance().closeSocketConnection(socket);
        }
    }

    /**
     * @see com.torrotix.devilfish.services.var.VarServiceClientProtocol#restore()
     */
    public void restore()
            throws IOException, InternalServiceException {
        // Same argument-free exchange, with method RESTORE; a failure reported by the service
        // arrives as INTERNAL_ERROR and is rethrown.
        Socket socket = null;
        InputStream input = null;
        try {
            socket = ServiceEndpointUtils.getInstance().getSocketConnection(getEndpoint());
            if (socket != null) {
                BufferedOutputStream out = new BufferedOutputStream(socket.getOutputStream());
                input = new SocketClosingInputStream(new BufferedInputStream(socket.getInputStream()), socket);
                // write service name
                NetworkUtils.writeServiceName(getServiceName(), out, input);
                // write method signature
                NetworkUtils.writeServiceMethodName("RESTORE", out, input);
                // read status
                StatusCode status = NetworkUtils.readStatus(input);
                if (!status.equals(StatusCode.OK)) {
                    if (status.equals(StatusCode.INTERNAL_ERROR)) {
                        InternalServiceException exception = null;
                        try {
                            exception = (InternalServiceException) NetworkUtils
                                .readObject(input);
                        } catch (ClassNotFoundException e) {
                            throw ((IllegalStateException) new IllegalStateException().initCause(e));
                        }
                        throw exception;
                    } else {
                        throw new InternalServiceException(
                            "Unrecognized status code from service: " + status);
                    }
                }
                // done
            }
        } finally {
            ServiceEndpointUtils.getInstance().closeInputStream(input);
            ServiceEndpointUtils.getInstance().closeSocketConnection(socket);
        }
    }

    /**
     * @see com.torrotix.devilfish.services.var.VarServiceClientProtocol#list()
     */
    public Variable[] list()
            throws IOException, InternalServiceException {
        // Starts as an empty array, so a call that gets no socket returns zero variables instead
        // of null.
        Variable[] result = new Variable[0];
        Socket socket = null;
        InputStream input = null;
        try {
            socket = ServiceEndpointUtils.getInstance().getSocketConnection(getEndpoint());
            if (socket != null) {
                BufferedOutputStream out = new BufferedOutputStream(socket.getOutputStream());
                input = new SocketClosingInputStream(new BufferedInputStream(socket.getInputStream()), socket);
                // write service name
                NetworkUtils.writeServiceName(getServiceName(), out, input);
                // write method signature
                NetworkUtils.writeServiceMethodName("LIST", out, input);
                // read status
                StatusCode status = NetworkUtils.readStatus(input);
                if (!status.equals(StatusCode.OK)) {
                    if (status.equals(StatusCode.INTERNAL_ERROR)) {
                        InternalServiceException exception = null;
                        try {
                            exception = (InternalServiceException) NetworkUtils
                                .readObject(input);
                        } catch (ClassNotFoundException e) {
                            throw ((IllegalStateException) new IllegalStateException().initCause(e));
                        }
                        throw exception;
                    } else {
                        throw new InternalServiceException(
                            "Unrecognized status code from service: " + status);
                    }
                }
                try {
                    // Replaces the empty default with the array sent by the service; a null sent
                    // by the service passes the cast and is returned as null.
                    result = (Variable[]) NetworkUtils.readObject(input);
                } catch (ClassNotFoundException e) {
                    // Same wrapping as the other reads, so a class that cannot be loaded while
                    // reading the array shows up as IllegalStateException.
                    throw ((IllegalStateException) new IllegalStateException().initCause(e));
                }
            }
        } finally {
            ServiceEndpointUtils.getInstance().closeInputStream(input);
            ServiceEndpointUtils.getInstance().closeSocketConnection(socket);
        }
        return result;
    }

    //----------------------------------------------------------------------------------------------
    protected DvlfServiceEndpoint getEndpoint() {
        // Every operation reaches the endpoint through this method, so a subclass that overrides
        // it changes where all calls connect.
        return this.endpoint;
    }
}
