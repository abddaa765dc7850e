package com.torrotix.devilfish.services.session;

/**
 * Constants used by the session services.
 */
@Deprecated
public interface SessionServiceConstants
{
	/**
	 * Name used when registering the service
	 */
	static final String SERVICE_NAME = "Session";
	
	/**
	 * The LIST command, requires no arguments.
	 */
	static final String LIST = "LIST";
	
	/**
	 * The session command, requires no arguments and must return a long value which
	 * represents the token for the session established with the server.
	 */
	static final String START_SESSION = "START";
	
	/**
	 * The session command, requires a long value as its only argument which is session
	 * identifier returned by START_SESSION.
	 */
	static final String END_SESSION = "END";
}
