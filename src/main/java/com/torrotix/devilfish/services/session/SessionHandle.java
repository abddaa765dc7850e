package com.torrotix.devilfish.services.session;

import java.io.Serializable;

/**
 * A marker type that identifies an established session. The token
 * acts as a handle on an existing state maintained by a session service server.  
 * <p>
 * The handle should really be specific to the service
 * that vends them, but a generic type is used here for simplicity.
 */
@Deprecated
public class SessionHandle implements Serializable {
	/*
	 * Class members
	 */
	private static final long serialVersionUID = 8846722104929105198L;

	/*
	 * Instance members
	 */
	private long handle;
	private String serviceName;
	private String machineName;
	
	public SessionHandle(long handle) {
		super();
		
		this.serviceName = SessionServiceConstants.SERVICE_NAME;
		this.machineName = null;
		this.handle = handle;
	}
	
	/**
	 * Returns the handle value for this session instance, which is a
	 * token assigned and used by the server to maintain the state
	 * associated with this session instance.
	 *
	 * @return the handle token
	 */
	public long getHandle() {
		return this.handle;
	}
	
	/**
	 * @return the service name
	 */
	public String getServiceName() {
		return this.serviceName;
	}
	
	@Override
	public String toString() {
		String result = getClass().getName() + " {";
		result += "\n  handle     : " + String.valueOf(this.handle);
		result += "\n  serviceName: " + String.valueOf(this.serviceName);
		result += "\n  machineName: " + String.valueOf(this.machineName);
		result += "\n}";
		
		return result;
	}
	
	@Override
	public boolean equals(Object o) {
		boolean result = false;
		if (o instanceof SessionHandle) {
			SessionHandle compare = (SessionHandle) o; 
			
			result = true;
			
			// the session ids are the same
			if (this.handle != compare.handle) {
				result = false;
			}

			// the service names are the same
			if (this.serviceName == null) {
				if (compare.serviceName != null) {
					result = false;
				}
			}
			else if (!this.serviceName.equals(compare.serviceName)) {
				result = false;
			}

			// the machine ids are the same
			if (this.machineName == null) {
				if (compare.machineName != null) {
					result = false;
				}
			}
			else if (!this.machineName.equals(compare.machineName)) {
				result = false;
			}
		}
		
		return result;
	}
	
	@Override
	public int hashCode() {
		int result = (int) handle;
		
		if (this.serviceName != null) {
			result += 7 * this.serviceName.hashCode();
		}
		if (this.machineName != null) {
			result += 49 * this.machineName.hashCode();
		}
		
		return result;
	}
}
