/*
 * Names shared by client and server; ACKNOWLEDGE is the reply announce returns.
 */
package com.torrotix.devilfish.services.announce;

public interface AnnounceServiceConstants {
	public static final String SERVICE_NAME   = "Announce";
	public static final String COMMAND_NAME   = "ANNOUNCE";
	public static final String ACKNOWLEDGE    = "ANNOUNCED";
}
