/*
 * Overrides the base ping handling so that each ping logs a lowercase message through this class's
 * own logger.
 */
package com.torrotix.devilfish.services.ping.bsub;

import com.torrotix.devilfish.services.ping.PingService;

import org.apache.log4j.Logger;

/**
 * Prints a ping message to the log
 */
public class BsubPingService
extends PingService {
	private static final Logger log = Logger.getLogger(BsubPingService.class);
	
    @Override
    public void ping() {
        log.info("ping");
    }
}
