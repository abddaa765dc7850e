/*
 * Serializable request asking the variable service for the value of one named variable, answered
 * with a GetReply.
 */
package com.torrotix.devilfish.services.var.jms;

import com.torrotix.devilfish.services.var.VarService;

/**
 * Class GetRequest
 */
class GetRequest extends VarServiceRequest {
    private static final long serialVersionUID = 1L;

    /**
     * Constructor
     *
     * @param theName
     */
    public GetRequest(String theName) {
        name = theName;
    }

    /* (non-Javadoc)
     * @see Object#equals(Object)
     */
    public boolean equals(Object obj) {
        boolean result = false;
        if (obj instanceof GetRequest) {
            GetRequest rhs = (GetRequest) obj;
            // Two requests are equal when both names are null or the names are equal.
            result = (getName() == null ? (rhs.getName() == null) : getName().equals(rhs.getName()));
        }
        return result;
    }

    /* (non-Javadoc)
     * @see Object#hashCode()
     */
    public int hashCode() {
        int result = 13;

        // Consistent with equals; for example, a null name gives 31 * 13 + 0 = 403.
        result = 31 * result + (getName() == null ? 0 : getName().hashCode());

        return result;
    }

    private String name;

    public String getName() {
        return name;
    }

    protected GetReply execute(VarService service) {
        // Runs on the service side and wraps whatever value the service returns, null included.
        String value = service.getVarValue(getName());
        return new GetReply(value);
    }
}
