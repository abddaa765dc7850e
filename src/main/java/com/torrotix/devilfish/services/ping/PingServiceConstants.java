/*
 * Holds the name that ping services and their requests register under.
 */
package com.torrotix.devilfish.services.ping;

public final class PingServiceConstants {
	public static final String SERVICE_NAME = "Ping";
	
	private PingServiceConstants() {
	}
}
