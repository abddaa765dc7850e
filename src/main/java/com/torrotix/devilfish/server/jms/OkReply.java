/*
 * A reply that carries only the OK status and no further data.
 */
package com.torrotix.devilfish.server.jms;

public class OkReply extends AbstractServiceReply {
	private static final long serialVersionUID = 1L;
    
    /**
     * Constructor
     */
    public OkReply() {
        super(Status.OK);
    }
}
