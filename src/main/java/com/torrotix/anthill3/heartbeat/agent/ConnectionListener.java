package com.torrotix.anthill3.heartbeat.agent;

import java.util.EventListener;

/**
 * This interface is used with ConnectionEvents. Adding a listener allows
 * specific objects to react to the heartbeat connection being established
 * and broken.
 */
public interface ConnectionListener extends EventListener {
    /**
     * Called only when the status changes from broken to established, on the reporting thread.
     */
    public void connectionEstablished(ConnectionEvent event);
    
    /**
     * Called only when the status changes from established to broken.
     */
    public void connectionBroken(ConnectionEvent event);
}
