package com.torrotix.devilfish.server.jms;

import com.torrotix.devilfish.common.InternalServiceException;

import java.io.Serializable;

public interface ServiceReply extends Serializable {

    /**
     * Gets the service reply status.
     * @return the service reply status
     */
    Status getStatus();

    void replayException() throws InternalServiceException;
}
