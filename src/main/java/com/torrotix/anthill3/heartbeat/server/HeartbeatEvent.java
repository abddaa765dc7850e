/*
 * Wraps one received Heartbeat as an event whose source is the ServerHeartbeatService that queued
 * it, adds the time it was received, and exposes the heartbeat's fields directly on the event.
 */
package com.torrotix.anthill3.heartbeat.server;

import com.torrotix.anthill3.heartbeat.Heartbeat;
import com.torrotix.devilfish.client.ServiceEndpoint;

import java.util.EventObject;

public class HeartbeatEvent
extends EventObject {
    private static final long serialVersionUID = 1L;

    private Heartbeat heartbeat;
    /**
     * Milliseconds from the service clock, which newHeartbeatEvent reads when the heartbeat is
     * queued rather than when listeners run.
     */
    private long timeReceived;

    public HeartbeatEvent(ServerHeartbeatService source, Heartbeat heartbeat, long timeReceived) {
        super(source);
        setHeartbeat(heartbeat);
        setTimeReceived(timeReceived);
    }

    @Override
    public ServerHeartbeatService getSource() {
        // The cast cannot fail for events built here, since the constructor only accepts a
        // ServerHeartbeatService as the source.
        return (ServerHeartbeatService)super.getSource();
    }

    public Heartbeat getHeartbeat() {
        return heartbeat;
    }

    public long getTimeReceived() {
        return timeReceived;
    }

    public ServiceEndpoint getEndpoint() {
        // This getter and the other delegating getters dereference the heartbeat, so they throw
        // NullPointerException if the event was built with a null heartbeat.
        return getHeartbeat().getEndpoint();
    }

    public String getName() {
        return getHeartbeat().getName();
    }

    public String getHostname() {
        return getHeartbeat().getHostname();
    }

    public int getUpgradeVersion() {
        return getHeartbeat().getUpgradeVersion();
    }

    public String getVersion() {
        return getHeartbeat().getVersion();
    }

    public long getAgentStartupTime() {
        return getHeartbeat().getStartupTime();
    }

    @Override
    public String toString() {
        String agentName = getName();
        String hostname = getHostname();

        String endpointId = null;
        ServiceEndpoint endpoint = getEndpoint();
        // A heartbeat with no endpoint still prints, for example as Heartbeat(name=a, hostname=h,
        // endpointId=null).
        if (endpoint != null) {
            endpointId = endpoint.getEndpointId();
        }

        return "Heartbeat(name=" + agentName + ", hostname=" + hostname + ", endpointId=" + endpointId + ")";
    }

    protected void setHeartbeat(Heartbeat heartbeat) {
        this.heartbeat = heartbeat;
    }

    protected void setTimeReceived(long timeReceived) {
        this.timeReceived = timeReceived;
    }
}
