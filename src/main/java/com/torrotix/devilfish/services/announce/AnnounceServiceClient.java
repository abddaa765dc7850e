/*
 * Sends one AnnounceEvent over a fresh connection to a destination endpoint and returns the
 * server's reply. announce writes the service name, the method name and the serialized event, then
 * reads a status: OK yields the acknowledgement string, INTERNAL_ERROR yields the server's
 * InternalServiceException rethrown locally, and any other status becomes a new
 * InternalServiceException. The event is built once in the constructor, so repeated announce calls
 * resend the same object, including any old endpoint set in between.
 */
package com.torrotix.devilfish.services.announce;

import com.torrotix.commons.net.SocketClosingInputStream;
import com.torrotix.devilfish.client.DvlfServiceEndpoint;
import com.torrotix.devilfish.client.ServiceEndpoint;
import com.torrotix.devilfish.client.ServiceEndpointUtils;
import com.torrotix.devilfish.common.InternalServiceException;
import com.torrotix.devilfish.common.NetworkUtils;
import com.torrotix.devilfish.common.StatusCode;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import javax.net.SocketFactory;

public class AnnounceServiceClient {
	private DvlfServiceEndpoint destEndpoint = null;
	private AnnounceEvent announceEvent = null;
	private SocketFactory socketFactory = null;
	
	
	public AnnounceServiceClient(SocketFactory socketFactory, DvlfServiceEndpoint destEndpoint, DvlfServiceEndpoint clientEndpoint, String version, String name) {
		this.socketFactory = socketFactory;
		this.destEndpoint = destEndpoint;
		this.announceEvent = new AnnounceEvent(clientEndpoint, version, name);
	}


	public void setOldEndpoint(ServiceEndpoint oldEndpoint) {
	    announceEvent.setOldEndpoint(oldEndpoint);
	}
	
	
	public String getServiceName() {
		return AnnounceServiceConstants.SERVICE_NAME;
	}
	
	
	public String announce() throws IOException, InternalServiceException {
		String result = null;
		
		Socket socket = null;
		OutputStream output = null;
		InputStream input = null;

		ServiceEndpointUtils endpointUtils = ServiceEndpointUtils.getInstance();
		
		try {
			socket = endpointUtils.getSocketConnection(socketFactory, destEndpoint);
			output = socket.getOutputStream();
			BufferedOutputStream out = new BufferedOutputStream(output);
			
			// The input wrapper is given the socket; both the input and the socket are closed in
			// the finally block whatever the outcome.
			input = new SocketClosingInputStream(
				new BufferedInputStream(socket.getInputStream()), socket);
			
			// Write request to server
			NetworkUtils.writeServiceName(getServiceName(), out, input);
			NetworkUtils.writeServiceMethodName(AnnounceServiceConstants.COMMAND_NAME, out, input);
			NetworkUtils.writeObject(announceEvent, out);

			// Read response from server
			StatusCode status = NetworkUtils.readStatus(input);
			if (status.equals(StatusCode.OK)) {
				try {
					result = (String) NetworkUtils.readObject(input);
				}
				catch (ClassNotFoundException e) {
					// A reply class missing on this side surfaces as IllegalStateException with
					// the ClassNotFoundException as cause, since announce declares only
					// IOException and InternalServiceException.
					throw((IllegalStateException)(new IllegalStateException().initCause(e)));
				}
			}
			else if (status.equals(StatusCode.INTERNAL_ERROR)) {
				InternalServiceException exception = null;
				try {
				    exception = (InternalServiceException)NetworkUtils.readObject(input);
				}
				catch (ClassNotFoundException e) {
				    throw((IllegalStateException)(new IllegalStateException().initCause(e)));
				}

				// Rethrown as received, so callers see the server's root-cause message and stack
				// trace.
				throw(exception);
			}
			else {
				throw(new InternalServiceException("Unrecognized status code from service: " + status));
			}
		}
		finally {
		    ServiceEndpointUtils.getInstance().closeInputStream(input);
		    endpointUtils.closeSocketConnection(socket);
		}

		return result;
	}
}
