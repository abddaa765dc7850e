package com.torrotix.devilfish.services.ping.jms;

import com.torrotix.devilfish.server.jms.OkReply;
import com.torrotix.devilfish.server.jms.ServiceReply;
import com.torrotix.devilfish.services.ping.PingService;

/**
 * A service request that invokes a ping method on the PingService instance.
 * The result of this service is the default OkReply type.
 */
class PingRequest extends PingServiceRequest {
	/*
	 * Class members
	 */
    private static final long serialVersionUID = 1L;

	/*
	 * Instance members
	 */

	@Override
    public boolean equals(Object obj) {
		return obj instanceof PingRequest;
	}

	@Override
	public int hashCode() {
		return 13147;
	}

	@Override
	protected ServiceReply execute(PingService service)
	throws Exception {		
		service.ping();
		
		return new OkReply();
	}
}
