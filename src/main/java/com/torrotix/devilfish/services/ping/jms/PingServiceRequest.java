package com.torrotix.devilfish.services.ping.jms;

import com.torrotix.devilfish.server.Service;
import com.torrotix.devilfish.server.jms.ServiceReply;
import com.torrotix.devilfish.server.jms.ServiceRequest;
import com.torrotix.devilfish.services.ping.PingService;
import com.torrotix.devilfish.services.ping.PingServiceConstants;

/**
 * An abstract class that provides a base for concrete service requests
 * that handle the execution of methods on the PingService implementation.
 * The concrete subclasses of this abstract class provide the code
 * to perform the method calls on the concrete PingService implementations.
 * <p>
 * Subclasses implement the protected execute method
 * to perform request processing.
 */
abstract class PingServiceRequest implements ServiceRequest {
    /*
	 * Class members
	 */
    private static final long serialVersionUID = 1L;

	/*
	 * Instance members
	 */
	private long timeout;
	
	public PingServiceRequest() {
		super();
	}
	
	/*
	 * These methods should be defined in the subclasses to ensure that they have a meaningful implementation.
	 */
	
	@Override
	public abstract boolean equals(Object obj);
	@Override
	public abstract int hashCode();
	
	/**
	 * Returns the name of the service being called
	 * @return the service name
	 */
	public String getServiceName() {
		return PingServiceConstants.SERVICE_NAME;
	}
	
	/**
	 * Returns the timeout value used by the service when invoking the method
	 * @return the timeout
	 */
	public long getTimeout() {
		return timeout;
	}

	public void setTimeout(long timeout) {
		this.timeout = timeout;
	}
	
	public ServiceReply execute(Service service)
    throws Exception {
		if (service == null) {
			throw new NullPointerException("Ping service not found");
		}
		
    	return this.execute((PingService) service);
    }

	/*
	 * Protected execution method implemented in subclasses.
	 */
	
	protected abstract ServiceReply execute(PingService service)
	throws Exception;
}
