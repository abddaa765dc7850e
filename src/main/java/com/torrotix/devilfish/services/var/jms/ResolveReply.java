/*
 * Serializable reply carrying the text produced by resolving a ResolveRequest, always with status
 * OK.
 */
package com.torrotix.devilfish.services.var.jms;

import com.torrotix.devilfish.server.jms.AbstractServiceReply;
import com.torrotix.devilfish.server.jms.Status;

/**
 * Class ResolveReply
 */
class ResolveReply extends AbstractServiceReply {
    private static final long serialVersionUID = 1L;
    private String value;

    /**
     * Constructor
     *
     * @param theValue
     */
    public ResolveReply(String theValue) {
        super(Status.OK);
        value = theValue;
    }

    public String getValue() {
        return value;
    }
}
