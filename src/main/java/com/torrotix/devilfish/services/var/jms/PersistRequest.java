/*
 * Serializable request with no parameters that tells the variable service to persist its variables
 * and answers with an OkReply.
 */
package com.torrotix.devilfish.services.var.jms;

import com.torrotix.devilfish.server.jms.OkReply;
import com.torrotix.devilfish.services.var.VarService;

/**
 * Class PersistRequest
 */
class PersistRequest extends VarServiceRequest {
    private static final long serialVersionUID = 1L;

    /**
     * Constructor
     */
    public PersistRequest() {
        // nothing to do
    }

    /* (non-Javadoc)
     * @see Object#equals(Object)
     */
    public boolean equals(Object obj) {
        boolean result = false;
        if (obj instanceof PersistRequest) {
            result = true;
        }
        return result;
    }

    /* (non-Javadoc)
     * @see Object#hashCode()
     */
    public int hashCode() {
        return 31;
    }

    /**
     * Any exception from persist propagates to the caller instead of producing an OkReply.
     */
    protected OkReply execute(VarService service) throws Exception {
        service.persist();
        return new OkReply();
    }
}
