/*
 * Receives each heartbeat event that ServerHeartbeatService dispatches to its listeners.
 */
package com.torrotix.anthill3.heartbeat.server;

import java.util.EventListener;

public interface HeartbeatListener
extends EventListener {
    void heartbeatReceived(HeartbeatEvent event);
}
