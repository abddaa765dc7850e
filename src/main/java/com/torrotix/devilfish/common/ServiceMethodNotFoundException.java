package com.torrotix.devilfish.common;

/**
 * Thrown to a client when the requested service method is not found.
 */
public class ServiceMethodNotFoundException extends InternalServiceException {
	private static final long serialVersionUID = 5030868515509335778L;


	public ServiceMethodNotFoundException() {
		super();
	}


	public ServiceMethodNotFoundException(String message) {
		super(message);
	}
}
