/*
 * Serializable request that carries text for the variable service to resolve, answered with a
 * ResolveReply.
 */
package com.torrotix.devilfish.services.var.jms;

import com.torrotix.devilfish.services.var.VarService;

/**
 * Class ResolveRequest
 */
class ResolveRequest extends VarServiceRequest {
    private static final long serialVersionUID = 1L;

    /**
     * Constructor
     *
     * @param theName
     */
    public ResolveRequest(String theName) {
        // Although the field is called name, the client stores the full text to resolve here.
        name = theName;
    }

    /* (non-Javadoc)
     * @see Object#equals(Object)
     */
    public boolean equals(Object obj) {
        boolean result = false;
        if (obj instanceof ResolveRequest) {
            ResolveRequest rhs = (ResolveRequest) obj;
            result = (getName() == null ? (rhs.getName() == null) : getName().equals(rhs.getName()));
        }
        return result;
    }

    /* (non-Javadoc)
     * @see Object#hashCode()
     */
    public int hashCode() {
        int result = 13;

        // Matches equals; null text hashes to 31 * 13 = 403.
        result = 31 * result + (getName() == null ? 0 : getName().hashCode());

        return result;
    }

    private String name;

    public String getName() {
        return name;
    }

    protected ResolveReply execute(VarService service) {
        // The resolved text is returned unchanged in the reply, and a null result is passed
        // through.
        String value = service.resolve(getName());
        return new ResolveReply(value);
    }
}
