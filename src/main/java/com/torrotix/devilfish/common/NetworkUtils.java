package com.torrotix.devilfish.common;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * The wire protocol of the socket ("dvlf") services, for both ends. A client writes the service
 * name and the method name, each answered by a status; then arguments, a status and results follow
 * as the service defines. Names and status codes are written as UTF strings, objects as their
 * serialized bytes after a length, so that each read takes exactly its own bytes and raw data may
 * follow on the same stream. Every write flushes.
 */
public final class NetworkUtils {

    /**
     * Writes the name of the service and reads the server's answer.
     * @throws InternalServiceException if the server does not answer OK
     */
    public static void writeServiceName(String serviceName, OutputStream out, InputStream in)
    throws IOException, InternalServiceException {
        writeString(serviceName, out);
        StatusCode status = readStatus(in);
        if (status != StatusCode.OK) {
            throw new InternalServiceException("Service " + serviceName + ": " + status);
        }
    }

    /**
     * Writes the name of the service method and reads the server's answer.
     * @throws ServiceMethodNotFoundException if the server does not know the method
     * @throws InternalServiceException if the server answers another status than OK
     */
    public static void writeServiceMethodName(String methodName, OutputStream out, InputStream in)
    throws IOException, InternalServiceException {
        writeString(methodName, out);
        StatusCode status = readStatus(in);
        if (status == StatusCode.SERVICE_METHOD_NOT_FOUND) {
            throw new ServiceMethodNotFoundException("Service method " + methodName + ": " + status);
        }
        if (status != StatusCode.OK) {
            throw new InternalServiceException("Service method " + methodName + ": " + status);
        }
    }

    public static String readServiceName(InputStream in) throws IOException {
        return new DataInputStream(in).readUTF();
    }

    public static String readServiceMethodName(InputStream in) throws IOException {
        return new DataInputStream(in).readUTF();
    }

    public static void writeStatus(StatusCode status, OutputStream out) throws IOException {
        writeString(status.name(), out);
    }

    public static StatusCode readStatus(InputStream in) throws IOException {
        String name = new DataInputStream(in).readUTF();
        try {
            return StatusCode.valueOf(name);
        }
        catch (IllegalArgumentException e) {
            throw new IOException("Unknown status code: " + name);
        }
    }

    public static void writeObject(Object o, OutputStream out) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream objectOut = new ObjectOutputStream(bytes);
        objectOut.writeObject(o);
        objectOut.close();

        DataOutputStream dataOut = new DataOutputStream(out);
        dataOut.writeInt(bytes.size());
        bytes.writeTo(dataOut);
        dataOut.flush();
    }

    public static Object readObject(InputStream in) throws IOException, ClassNotFoundException {
        return read(in, null);
    }

    /**
     * Reads an object from a peer that is not trusted, which must be of the given type. Each class
     * in the stream is checked before it is loaded: only the type, the given types of its fields
     * and their superclasses pass, so that no other class is built from the peer's data.
     * @throws java.io.InvalidClassException if the stream holds another class
     */
    public static <T> T readObject(InputStream in, Class<T> type, Class<?>... fieldTypes)
    throws IOException, ClassNotFoundException {
        return type.cast(read(in, info -> {
            Class<?> c = info.serialClass();
            boolean allowed = c == null || c.isAssignableFrom(type)
                    || Arrays.stream(fieldTypes).anyMatch(c::isAssignableFrom);
            return allowed ? ObjectInputFilter.Status.ALLOWED : ObjectInputFilter.Status.REJECTED;
        }));
    }

    private static Object read(InputStream in, ObjectInputFilter filter)
    throws IOException, ClassNotFoundException {
        DataInputStream dataIn = new DataInputStream(in);
        byte[] bytes = new byte[dataIn.readInt()];
        dataIn.readFully(bytes);
        ObjectInputStream objectIn = new ObjectInputStream(new ByteArrayInputStream(bytes));
        if (filter != null) {
            objectIn.setObjectInputFilter(filter);
        }
        try {
            return objectIn.readObject();
        }
        finally {
            objectIn.close();
        }
    }

    private static void writeString(String value, OutputStream out) throws IOException {
        DataOutputStream dataOut = new DataOutputStream(out);
        dataOut.writeUTF(value);
        dataOut.flush();
    }

    private NetworkUtils() {
    }
}
