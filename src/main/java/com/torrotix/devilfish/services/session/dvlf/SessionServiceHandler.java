/*
 * Serves the session service over a stream connection. It reads a method name, handles START, END
 * or LIST by calling the shared SessionService, and replies with status codes and serialized
 * objects. An unknown name gets SERVICE_METHOD_NOT_FOUND and no further data. Every known method's
 * reply begins with a status that handleConnection writes before the method-specific writes.
 */
package com.torrotix.devilfish.services.session.dvlf;

import com.torrotix.devilfish.common.NetworkUtils;
import com.torrotix.devilfish.common.StatusCode;
import com.torrotix.devilfish.server.dvlf.Handler;
import com.torrotix.devilfish.services.session.SessionHandle;
import com.torrotix.devilfish.services.session.SessionNotFoundException;
import com.torrotix.devilfish.services.session.SessionService;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketAddress;

/**
 * @see Handler
 */
@Deprecated
//**************************************************************************************************
// SessionServiceHandler
//**************************************************************************************************
public class SessionServiceHandler implements Handler {

	//******************************************************************************************
	// INSTANCE
	//******************************************************************************************

	private SessionService myService = null;

	//------------------------------------------------------------------------------------------
	public SessionServiceHandler(SessionService myService) {
		// All connections handled by this instance share this service, so a session started on one
		// connection can be ended or listed from another.
		this.myService = myService;
	}

	//------------------------------------------------------------------------------------------
	public void handleConnection(InputStream in, OutputStream out, SocketAddress remoteAddress)
		throws IOException, ClassNotFoundException {

		// Matching is exact and case-sensitive because equals is called on each literal, and that
		// also sends a null name to the else branch.
		String msgType = NetworkUtils.readServiceMethodName(in);

		if ("START".equals(msgType)) {
			NetworkUtils.writeStatus(StatusCode.OK, out);
			doStartSession(in, out);
		} else if ("END".equals(msgType)) {
			NetworkUtils.writeStatus(StatusCode.OK, out);
			doEndSession(in, out);
		} else if ("LIST".equals(msgType)) {
			NetworkUtils.writeStatus(StatusCode.OK, out);
			doSessionList(in, out);
		} else {
			NetworkUtils.writeStatus(StatusCode.SERVICE_METHOD_NOT_FOUND, out);
		}
	}

	protected void doStartSession(InputStream in, OutputStream out)
		throws IOException, ClassNotFoundException {
		// Handle ids come from the service's counter, so each START returns a handle no earlier
		// START returned.
		SessionHandle handle = myService.startSession();
		// write status OK
		NetworkUtils.writeStatus(StatusCode.OK, out);
		// write serialized SessionHandle
		NetworkUtils.writeObject(handle, out);
	}

	protected void doEndSession(InputStream in, OutputStream out)
		throws IOException, ClassNotFoundException {
		SessionHandle handle = NetworkUtils.readObject(in, SessionHandle.class);
		try {
			// endSession removes the session and runs its listeners' handleSessionClosed in this
			// thread before OK is written. An unknown or already-ended handle throws instead, and
			// the reply becomes INTERNAL_ERROR followed by the serialized exception.
			myService.endSession(handle);
			// write status OK
			NetworkUtils.writeStatus(StatusCode.OK, out);
		} catch (SessionNotFoundException e) {
			// write status INTERNAL_ERROR
			NetworkUtils.writeStatus(StatusCode.INTERNAL_ERROR, out);
			// write serialized Exception
			NetworkUtils.writeObject(e, out);
		}
	}

	protected void doSessionList(InputStream in, OutputStream out)
		throws IOException, ClassNotFoundException {
		// The array is filled when this line runs, so sessions started or ended after it are not
		// reflected in the reply.
		SessionHandle[] handleArray = myService.getHandleArray();
		// write status OK
		NetworkUtils.writeStatus(StatusCode.OK, out);
		// write SessionHandle array
		NetworkUtils.writeObject(handleArray, out);
	}
}
