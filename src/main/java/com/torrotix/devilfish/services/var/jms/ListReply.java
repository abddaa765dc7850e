/*
 * Serializable reply holding the variable array produced by a ListRequest, always with status OK.
 */
package com.torrotix.devilfish.services.var.jms;

import com.torrotix.devilfish.server.jms.AbstractServiceReply;
import com.torrotix.devilfish.server.jms.Status;
import com.torrotix.devilfish.services.var.Variable;

/**
 * Class ListReply
 */
class ListReply extends AbstractServiceReply {
    private static final long serialVersionUID = 1L;
    private Variable[] variables;

    /**
     * Constructor
     *
     * @param theVariables
     */
    public ListReply(Variable[] theVariables) {
        super(Status.OK);
        // The array reference is stored as given, without checks for null or empty input.
        variables = theVariables;
    }

    public Variable[] getVariables() {
        return variables;
    }
}
