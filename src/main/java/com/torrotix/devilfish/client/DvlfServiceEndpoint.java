/*
 * Adds a fixed scheme, address and port to the inherited endpoint id; ServiceEndpointUtils
 * resolves the address by name and connects to that port.
 */
package com.torrotix.devilfish.client;

/**
 * An endpoint reached over the socket protocol, at an address and port.
 */
public class DvlfServiceEndpoint extends ServiceEndpoint {
    private static final long serialVersionUID = 6319571316839154428L;

    private final String scheme;
    private final String address;
    private final int port;

    /**
     * Leaves the endpoint id null until setEndpointId is called.
     */
    public DvlfServiceEndpoint(String scheme, String address, int port) {
        this.scheme = scheme;
        this.address = address;
        this.port = port;
    }

    public String getScheme() {
        return scheme;
    }

    public String getAddress() {
        return address;
    }

    public int getPort() {
        return port;
    }
}
