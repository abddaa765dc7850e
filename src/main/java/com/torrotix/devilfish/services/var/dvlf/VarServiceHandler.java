/*
 * Serves one request of the variable service over a stream pair. It reads a method name and, for
 * each of eight known names, writes an OK status and hands the streams to a private method. That
 * method reads the operation's arguments, calls the shared VarService, and writes a second status
 * plus any result object. An unknown name gets only a not-found status, and nothing more is read.
 */
package com.torrotix.devilfish.services.var.dvlf;

import com.torrotix.devilfish.common.NetworkUtils;
import com.torrotix.devilfish.common.StatusCode;
import com.torrotix.devilfish.server.dvlf.Handler;
import com.torrotix.devilfish.services.var.VarService;
import com.torrotix.devilfish.services.var.Variable;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketAddress;

@SuppressWarnings("nls")
public class VarServiceHandler implements Handler {
    
    /**
     * Set by the constructor and used by every operation; the handler keeps no other state between
     * connections.
     */
    private VarService service = null;
    
    public VarServiceHandler(VarService service) {
        this.service = service;
    }
    
    
    @Override
    public void handleConnection(InputStream in, OutputStream out,
            SocketAddress remoteAddress)
            throws IOException, ClassNotFoundException {
        // The method name comes before any arguments, so it is read first; each branch below then
        // reads the rest of the request in its own format.
        String msgType = NetworkUtils.readServiceMethodName(in);
        
        if ("LIST".equals(msgType)) {
            NetworkUtils.writeStatus(StatusCode.OK, out);
            doList(in, out);
        }
        else if ("SET".equals(msgType)) {
            NetworkUtils.writeStatus(StatusCode.OK, out);
            doSet(in, out);
        }
        else if ("RESET".equals(msgType)) {
            NetworkUtils.writeStatus(StatusCode.OK, out);
            doResetToDefaults(in, out);
        }
        else if ("REMOVE".equals(msgType)) {
            NetworkUtils.writeStatus(StatusCode.OK, out);
            doRemove(in, out);
        }
        else if ("GET".equals(msgType)) {
            NetworkUtils.writeStatus(StatusCode.OK, out);
            doGet(in, out);
        }
        else if ("RESOLVE".equals(msgType)) {
            NetworkUtils.writeStatus(StatusCode.OK, out);
            resolve(in, out);
        }
        else if ("RESTORE".equals(msgType)) {
            NetworkUtils.writeStatus(StatusCode.OK, out);
            doRestore(in, out);
        }
        else if ("PERSIST".equals(msgType)) {
            NetworkUtils.writeStatus(StatusCode.OK, out);
            doPersist(in, out);
        }
        else {
            // No arguments are read here, so any bytes the client sent after the name stay unread
            // in the stream.
            NetworkUtils.writeStatus(StatusCode.SERVICE_METHOD_NOT_FOUND, out);
        }
    }
    
    
    private void doList(InputStream in, OutputStream out)
    throws IOException, ClassNotFoundException {
        // LIST takes no arguments, so the input stream is not read at all.
        Variable[] result = service.getVarArray();
        
        NetworkUtils.writeStatus(StatusCode.OK, out);
        
        // A client therefore reads two OK statuses, the one from handleConnection and this one,
        // and then the whole array as a single object.
        NetworkUtils.writeObject(result, out);
    }

    private void doSet(InputStream in, OutputStream out)
    throws IOException, ClassNotFoundException {
        // read the request
        String name = NetworkUtils.readObject(in, String.class);
        // The name is read before the value, so the client must send them in that order.
        String value = NetworkUtils.readObject(in, String.class);
        
        // service call
        service.setVarValue(name, value);
        
        // send result
        NetworkUtils.writeStatus(StatusCode.OK, out);
    }

    private void doRemove(InputStream in, OutputStream out)
    throws IOException, ClassNotFoundException {
        // read the request
        String name = NetworkUtils.readObject(in, String.class);
        
        // service call
        service.removeVar(name);
        
        // send result
        NetworkUtils.writeStatus(StatusCode.OK, out);
    }

    private void doResetToDefaults(InputStream in, OutputStream out)
    throws IOException, ClassNotFoundException {
        // service call
        service.resetToDefaults();
        
        // send result
        NetworkUtils.writeStatus(StatusCode.OK, out);
    }
    
    private void doPersist(InputStream in, OutputStream out)
    throws IOException, ClassNotFoundException {
        // service call
        try {
            service.persist();
        }
        catch (Exception e) {
            // Any exception from the service, checked or not, becomes an IOException carrying only
            // the message text. The second OK status below is then never written, although the
            // first one from handleConnection has already gone out.
            throw new IOException("Error storing variables: " + e.getMessage());
        }
        
        // send result
        NetworkUtils.writeStatus(StatusCode.OK, out);
    }
    
    private void doRestore(InputStream in, OutputStream out)
    throws IOException, ClassNotFoundException {
        // service call
        try {
            service.restore();
        }
        catch (Exception e) {
            // As with persist, a failed restore sends no second status and reaches the caller of
            // handleConnection as an IOException.
            throw new IOException("Error restoring variables from persistence: " + e.getMessage());
        }
        
        // send result
        NetworkUtils.writeStatus(StatusCode.OK, out);
    }
    
    private void doGet(InputStream in, OutputStream out)
    throws IOException, ClassNotFoundException {
        // read the request
        String name = NetworkUtils.readObject(in, String.class);
        
        // service call
        String result = service.getVarValue(name);
        
        // send result
        NetworkUtils.writeStatus(StatusCode.OK, out);
        
        // GET and RESOLVE share this reply layout: a status followed by one String object, written
        // after the service call returns.
        NetworkUtils.writeObject(result, out);
    }
    
    private void resolve(InputStream in, OutputStream out)
    throws IOException, ClassNotFoundException {
        // read the request
        String text = NetworkUtils.readObject(in, String.class);
        
        // service call
        String result = service.resolve(text);
        
        // send result
        NetworkUtils.writeStatus(StatusCode.OK, out);
        
        NetworkUtils.writeObject(result, out);
    }
}
