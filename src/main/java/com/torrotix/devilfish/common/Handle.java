/*
 * Pairs a numeric handle with a service name, which may be null; equality and hashing use both.
 */
package com.torrotix.devilfish.common;

import java.io.Serializable;

/**
 * Identifies a state that a service keeps for a client, such as a running command.
 */
public class Handle implements Serializable {
    private static final long serialVersionUID = 2719388045567233106L;

    private final long handle;
    private final String serviceName;

    public Handle(long handle, String serviceName) {
        this.handle = handle;
        this.serviceName = serviceName;
    }

    public long getHandle() {
        return handle;
    }

    @Override
    public boolean equals(Object o) {
        boolean result = false;
        if (o instanceof Handle) {
            Handle other = (Handle) o;
            // Null names match only each other.
            result = handle == other.handle
                && (serviceName == null ? other.serviceName == null : serviceName.equals(other.serviceName));
        }
        return result;
    }

    @Override
    public int hashCode() {
        // Folds the long's halves together, as Long.hashCode does, plus seven times the name's
        // hash; handle 5 with a null name hashes to 5.
        return (int) (handle ^ (handle >>> 32)) + (serviceName == null ? 0 : 7 * serviceName.hashCode());
    }

    @Override
    public String toString() {
        // A null name prints as null:5.
        return serviceName + ":" + handle;
    }
}
