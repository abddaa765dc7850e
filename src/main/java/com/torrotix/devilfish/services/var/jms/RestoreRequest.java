/*
 * Serializable request with no parameters that makes the variable service restore its variables
 * and answers with an OkReply.
 */
package com.torrotix.devilfish.services.var.jms;

import com.torrotix.devilfish.server.jms.OkReply;
import com.torrotix.devilfish.services.var.VarService;

/**
 * Class RestoreRequest
 */
class RestoreRequest extends VarServiceRequest {
    private static final long serialVersionUID = 1L;

    /**
     * Constructor
     */
    public RestoreRequest() {
        // nothing to do
    }

    /* (non-Javadoc)
     * @see Object#equals(Object)
     */
    public boolean equals(Object obj) {
        boolean result = false;
        if (obj instanceof RestoreRequest) {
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
     * Exceptions from restore propagate, so no OkReply is built after a failed restore.
     */
    protected OkReply execute(VarService service) throws Exception {
        service.restore();
        return new OkReply();
    }
}
