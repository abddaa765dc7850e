package com.torrotix.anthill3.heartbeat.agent;

import java.util.EventObject;

/**
 * Objects of this class are used to indicate when the heartbeat
 * connection is established and when it is broken.
 */
public class ConnectionEvent extends EventObject {
    private static final long serialVersionUID = 1L;

    private boolean connected;
    
    
    public ConnectionEvent(AgentHeartbeatService source, boolean connected) {
        super(source);
        
        setConnected(connected);
    }
    
    
    @Override
    public AgentHeartbeatService getSource() {
        // The constructor accepts only an AgentHeartbeatService, so this cast cannot fail.
        return (AgentHeartbeatService) super.getSource();
    }
    
    
    public boolean isConnected() {
        return connected;
    }
    
    
    protected void setConnected(boolean connected) {
        this.connected = connected;
    }
}
