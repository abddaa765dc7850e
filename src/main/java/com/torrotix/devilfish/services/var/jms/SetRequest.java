/*
 * Serializable request carrying a name and a value for the service to store, answered with an
 * OkReply.
 */
package com.torrotix.devilfish.services.var.jms;

import com.torrotix.devilfish.server.jms.OkReply;
import com.torrotix.devilfish.services.var.VarService;

/**
 * Class SetRequest
 */
class SetRequest extends VarServiceRequest {
    private static final long serialVersionUID = 1L;

    /**
     * Constructor
     *
     * @param theName
     * @param theValue
     */
    public SetRequest(String theName, String theValue) {
        name = theName;
        value = theValue;
    }

    /* (non-Javadoc)
     * @see Object#equals(Object)
     */
    public boolean equals(Object obj) {
        boolean result = false;
        if (obj instanceof SetRequest) {
            SetRequest rhs = (SetRequest) obj;
            // Both fields must match for equality, and each field treats two nulls as equal.
            result = ( 
                (getName() == null ? (rhs.getName() == null) : getName().equals(rhs.getName()))
                &&
                (getValue() == null ? (rhs.getValue() == null) : getValue().equals(rhs.getValue()))
            );
        }
        return result;
    }

    /* (non-Javadoc)
     * @see Object#hashCode()
     */
    public int hashCode() {
        int result = 13;

        result = 31 * result + (getName() == null ? 0 : getName().hashCode());
        // Hash combines name then value; for example, both null gives (31 * 13 + 0) * 31 + 0 =
        // 12493.
        result = 31 * result + (getValue() == null ? 0 : getValue().hashCode());

        return result;
    }

    private String name;
    private String value;

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    protected OkReply execute(VarService service) {
        // A null value is passed through to the service as it is.
        service.setVarValue(getName(), getValue());
        return new OkReply();
    }
}
