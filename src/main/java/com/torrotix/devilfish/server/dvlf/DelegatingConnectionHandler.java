/*
 * Serves each accepted connection by reading a service name, looking the service up in the
 * registry and passing the connection to a handler object found by naming convention.
 * handleConnection2 writes a status code first: SERVICE_NOT_FOUND when the registry or the handler
 * lookup yields nothing, OK before delegating, and INTERNAL_ERROR plus a wrapped exception if the
 * handler throws. Handlers are built reflectively by getHandler4Service and cached per service
 * name in a synchronized map shared by all connection threads.
 */
package com.torrotix.devilfish.server.dvlf;

import com.torrotix.commons.net.ConnectionHandlerBase2;
import com.torrotix.commons.net.ThreadedServer;
import com.torrotix.devilfish.common.InternalServiceException;
import com.torrotix.devilfish.common.NetworkUtils;
import com.torrotix.devilfish.common.StatusCode;
import com.torrotix.devilfish.server.Service;
import com.torrotix.devilfish.server.ServiceRegistry;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.Socket;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class DelegatingConnectionHandler extends ConnectionHandlerBase2 {
	private final ServiceRegistry registry;
	/**
	 * Filled lazily by getHandler4Service and never cleared, so a service's handler is normally
	 * built once and reused for later connections.
	 */
	private Map<String, Handler> serviceName2handler = Collections.synchronizedMap(new HashMap<String, Handler>());
	
	
	public DelegatingConnectionHandler(ThreadedServer server, ServiceRegistry registry) {
		super(server);
		
		this.registry = registry;
	}


	@Override
    public Socket handleConnection2(Socket socket) throws IOException {
		InputStream in = socket.getInputStream();
		OutputStream out = socket.getOutputStream();

        try {
            String serviceName = NetworkUtils.readServiceName(in);
            Service service = registry.getService(serviceName);
            if (service != null) {
                
                Handler handler = getHandler4Service(service);
                if (handler != null) {
                    try {
                        NetworkUtils.writeStatus(StatusCode.OK, out);
                        
                        // A SocketHandler takes over the socket itself; nulling the socket and
                        // both streams keeps the finally block from closing them and makes the
                        // method return null rather than the socket.
                        if (handler instanceof SocketHandler) {
                            SocketHandler socketHandler = (SocketHandler) handler;
                            socketHandler.handleSocket(socket);
                            socket = null;
                            in = null;
                            out = null;
                        }
                        else {
                            in = new BufferedInputStream(socket.getInputStream());
                            // The buffered stream replaces the raw one in out, so the finally
                            // block's flush pushes out whatever the handler wrote before closing.
                            out = new BufferedOutputStream(socket.getOutputStream());
                            handler.handleConnection(in, out, socket.getRemoteSocketAddress());
                        }
                    }
                    catch (Throwable t) {
                        t.printStackTrace();
                        
                        // Written to whichever stream out refers to at this point, buffered if the
                        // handler branch already swapped it in.
                        NetworkUtils.writeStatus(StatusCode.INTERNAL_ERROR, out);
                        
                        // Log the full exception locally, but send back a wrapped version of the root cause
                        Throwable throwable = t;
                        // Walks the cause chain to its end; an InvocationTargetException wrapping
                        // an IOException, for example, yields the IOException, whose class name
                        // and message become the text sent back.
                        while (throwable.getCause() != null) {
                            throwable = throwable.getCause();
                        }

                        String message = throwable.getClass().getName() + ": " + throwable.getMessage();
                        InternalServiceException newException = new InternalServiceException(message);
                        // The root cause's stack trace is copied, so the client sees where the
                        // failure happened while only InternalServiceException has to be
                        // deserializable on its side.
                        newException.setStackTrace(throwable.getStackTrace());
                        NetworkUtils.writeObject(newException, out);
                    }
                }
                else {
                    NetworkUtils.writeStatus(StatusCode.SERVICE_NOT_FOUND, out);
                }
            }
            else {
                NetworkUtils.writeStatus(StatusCode.SERVICE_NOT_FOUND, out);
            }
        }
        finally {
            if (in != null) {
                try {
                    in.close();
                }
                catch (IOException ioe) {
                    // No action; this is a cleanup task.
                }
                in = null;
            }
            if (out != null) {
                try {
                    out.flush();
                }
                catch (IOException ioe) {
                    // No action; this is a cleanup task.
                }
                
                try {
                    out.close();
                }
                catch (IOException ioe) {
                    // No action; this is a cleanup task.
                }
                out = null;
            }
        }
        
        return socket;
	}
	
	
    @Override
    public void handleConnection(InputStream in, OutputStream out) throws IOException {
        // This two-stream entry point always fails; work goes through handleConnection2.
        throw new UnsupportedOperationException();
    }


	/**
	 * Maps the service's runtime class to a handler class by inserting a dvlf subpackage and
	 * appending Handler, so a.b.FooService becomes a.b.dvlf.FooServiceHandler. The handler needs a
	 * public constructor taking exactly that runtime class. Each caught reflective failure is
	 * printed and leaves the result null with nothing cached, so the lookup is retried on the next
	 * connection.
	 */
	private Handler getHandler4Service(Service service) {
		Handler result = serviceName2handler.get(service.getServiceName());
		
		if (result == null) {
			String fqServiceClassName = service.getClass().getName();
			
			String servicePackageName = null;
			String serviceClassName = null;
			int packageIndex = fqServiceClassName.lastIndexOf('.');
			if (packageIndex > 0) {
				servicePackageName = fqServiceClassName.substring(0, packageIndex);
				serviceClassName = fqServiceClassName.substring(packageIndex + 1);
			}
			else {
				servicePackageName = "";
				serviceClassName = fqServiceClassName;
			}
			
			String fqHandlerClassName = servicePackageName + ".dvlf." + serviceClassName + "Handler";
			
		    try {
				Class<?> handlerClass = Class.forName(fqHandlerClassName);
				Constructor<?> constructor = handlerClass.getConstructor(service.getClass());
				result = (Handler) constructor.newInstance(service);
			    
			    serviceName2handler.put(service.getServiceName(), result);
			}
		    catch (ClassNotFoundException e) {
		    	// No action; let the no-handler-found error occur.
				e.printStackTrace();
			}
		    catch (SecurityException e) {
		    	// No action; let the no-handler-found error occur.
				e.printStackTrace();
			}
		    catch (NoSuchMethodException e) {
		    	// No action; let the no-handler-found error occur.
				e.printStackTrace();
			}
		    catch (IllegalArgumentException e) {
		    	// No action; let the no-handler-found error occur.
				e.printStackTrace();
			}
		    catch (InstantiationException e) {
		    	// No action; let the no-handler-found error occur.
				e.printStackTrace();
			}
		    catch (IllegalAccessException e) {
		    	// No action; let the no-handler-found error occur.
				e.printStackTrace();
			}
		    catch (InvocationTargetException e) {
		    	// No action; let the no-handler-found error occur.
				e.printStackTrace();
			}
		}
		
		return result;
	}
}
