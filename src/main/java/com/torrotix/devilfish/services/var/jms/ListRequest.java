/*
 * Serializable request with no parameters that asks the variable service for its full variable
 * array, answered with a ListReply.
 */
package com.torrotix.devilfish.services.var.jms;

import com.torrotix.devilfish.server.jms.ServiceReply;
import com.torrotix.devilfish.services.var.VarService;
import com.torrotix.devilfish.services.var.Variable;

/**
 * Class ListRequest
 */
class ListRequest extends VarServiceRequest {
    private static final long serialVersionUID = 1L;

    /**
     * Constructor
     */
    public ListRequest() {
        // nothing to do
    }

    /* (non-Javadoc)
     * @see Object#equals(Object)
     */
    public boolean equals(Object obj) {
        // Since the request has no fields, every ListRequest equals every other.
        if (obj instanceof ListRequest) {
            return true;
        }
        else {
            return false;
        }
    }

    /* (non-Javadoc)
     * @see Object#hashCode()
     */
    public int hashCode() {
        // A constant hash is consistent with equals, because all instances are equal.
        return 31;
    }

    protected ServiceReply execute(VarService service) {
        // Uses getVarArray, so a subclass such as the environment-refreshing service can update
        // variables before listing.
        Variable[] variables = service.getVarArray();
        return new ListReply(variables);
    }
}
