package com.torrotix.devilfish.server;

/**
 * A service which is registered under its service name and to which requests are dispatched.
 */
public interface Service {

    String getServiceName();

}
