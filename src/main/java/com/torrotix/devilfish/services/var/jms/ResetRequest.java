/*
 * Serializable request with no parameters that makes the variable service reset to its defaults
 * and answers with an OkReply.
 */
package com.torrotix.devilfish.services.var.jms;

import com.torrotix.devilfish.server.jms.OkReply;
import com.torrotix.devilfish.services.var.VarService;

/**
 * Class ResetRequest
 */
class ResetRequest extends VarServiceRequest {
    private static final long serialVersionUID = 1L;

    /**
     * Constructor
     */
    public ResetRequest() {
        // nothing to do
    }

    /* (non-Javadoc)
     * @see Object#equals(Object)
     */
    public boolean equals(Object obj) {
        boolean result = false;
        // All instances carry no state, so any two ResetRequests are equal, which matches the
        // constant hash.
        if (obj instanceof ResetRequest) {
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

    protected OkReply execute(VarService service) {
        // The reply is created only after the reset returns.
        service.resetToDefaults();
        return new OkReply();
    }
}
