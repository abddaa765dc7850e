package com.torrotix.devilfish.client;

import java.io.Serializable;

/**
 * Names an agent whose services a client reaches. The JMS clients address an agent by its
 * endpoint id.
 */
public class ServiceEndpoint implements Serializable {
    private static final long serialVersionUID = 1880736427365017246L;

    private String endpointId;

    public String getEndpointId() {
        return endpointId;
    }

    public void setEndpointId(String endpointId) {
        this.endpointId = endpointId;
    }
}
