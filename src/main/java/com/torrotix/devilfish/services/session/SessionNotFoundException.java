/*
 * Signals that a session handle has no entry in the session service's map, and carries that handle
 * so callers, and remote clients that receive the serialized exception, can see which session was
 * missing.
 */
package com.torrotix.devilfish.services.session;

import com.torrotix.devilfish.common.InternalServiceException;

/**
 * Exception indicating a session was not found.
 */
@Deprecated
public class SessionNotFoundException extends InternalServiceException {

	//**********************************************************************************************
	// CLASS
	//**********************************************************************************************

	private static final long serialVersionUID = 5030868515509335778L;

	//**********************************************************************************************
	// INSTANCE
	//**********************************************************************************************

	private SessionHandle handle = null;

	//----------------------------------------------------------------------------------------------
	public SessionNotFoundException() {
		// Leaves the handle null, so getSessionHandle returns null for exceptions built this way.
		super();
	}

	//----------------------------------------------------------------------------------------------
	public SessionNotFoundException(SessionHandle handle) {
		super();
		// Stores the handle exactly as given; SessionService passes the handle it looked up, which
		// may itself be null.
		this.handle = handle;
	}

	//----------------------------------------------------------------------------------------------
	public SessionHandle getSessionHandle() {
		return this.handle;
	}
    
}
