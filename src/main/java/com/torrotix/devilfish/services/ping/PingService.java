/*
 * Implements the Service contract for ping: it registers under the shared ping service name, and
 * each ping writes one info entry to the log.
 */
package com.torrotix.devilfish.services.ping;

import com.torrotix.devilfish.server.Service;

import org.apache.log4j.Logger;

public class PingService implements Service {
	/*
	 * Class members
	 */

	private static final Logger log = Logger.getLogger(PingService.class);
	
	/*
	 * Instance members
	 */
	
	public String getServiceName() {
		return PingServiceConstants.SERVICE_NAME;
	}

	public void ping() {
		log.info("Ping");
	}
}
