/*
 * Forwards each var service operation unchanged to a pluggable client protocol, which does the
 * remote work and passes back its result or its IOException or InternalServiceException. The
 * protocol has to be set with setProtocol before any other method is called.
 */
package com.torrotix.devilfish.services.var;

import com.torrotix.devilfish.common.InternalServiceException;

import java.io.IOException;

/**
 * Client of a remote var service; each call goes through its protocol.
 */
public class VarServiceClient {
    /**
     * Stays null until setProtocol is called, and every operation dereferences it, so calling one
     * first ends in a NullPointerException.
     */
    private VarServiceClientProtocol protocol;

    public void setProtocol(VarServiceClientProtocol protocol) {
        this.protocol = protocol;
    }

    public String getVarValue(String name) throws IOException, InternalServiceException {
        return protocol.getVarValue(name);
    }

    public String resolve(String text) throws IOException, InternalServiceException {
        return protocol.resolve(text);
    }

    public void setVarValue(String name, String value) throws IOException, InternalServiceException {
        protocol.setVarValue(name, value);
    }

    public void removeVar(String name) throws IOException, InternalServiceException {
        protocol.removeVar(name);
    }

    public void resetToDefaults() throws IOException, InternalServiceException {
        protocol.resetToDefaults();
    }

    public void persist() throws IOException, InternalServiceException {
        protocol.persist();
    }

    public void restore() throws IOException, InternalServiceException {
        protocol.restore();
    }

    public Variable[] list() throws IOException, InternalServiceException {
        return protocol.list();
    }
}
