/*
 * Serializable reply that carries one variable's value back from a GetRequest, always with status
 * OK.
 */
package com.torrotix.devilfish.services.var.jms;

import com.torrotix.devilfish.server.jms.AbstractServiceReply;
import com.torrotix.devilfish.server.jms.Status;

/**
 * Class GetReply
 */
class GetReply extends AbstractServiceReply {
    private static final long serialVersionUID = 1L;
    private String value;

    /**
     * Constructor
     *
     * @param theValue
     */
    public GetReply(String theValue) {
        // The value may be null if the service returned null for the name.
        super(Status.OK);
        value = theValue;
    }

    public String getValue() {
        return value;
    }
}
