package com.torrotix.devilfish.services.var;

import com.torrotix.devilfish.client.ServiceEndpoint;
import com.torrotix.devilfish.common.InternalServiceException;

import java.io.IOException;

/**
 * Client side protocol of the var service, which manages named variables on a host.
 */
public interface VarServiceClientProtocol {
    /**
     * Sets the endpoint with which to communicate.
     * The endpoint defines the parameters which specify how to connect to the service.
     *
     * @param endpoint
     */
    public void setEndpoint(ServiceEndpoint endpoint);

    /**
     * Executes the var service get command.
     *
     * @param varName
     * @throws IOException
     * @throws InternalServiceException
     */
    public String getVarValue(String varName)
            throws IOException, InternalServiceException;

    public String resolve(String textToResolve)
            throws IOException, InternalServiceException;

    /**
     * Executes the var service set command.
     *
     * @param varName
     * @param varValue
     * @throws IOException
     * @throws InternalServiceException
     */
    public void setVarValue(String varName, String varValue)
            throws IOException, InternalServiceException;

    /**
     * Executes the var service remove command.
     *
     * @param varName
     * @throws IOException
     * @throws InternalServiceException
     */
    public void removeVar(String varName)
            throws IOException, InternalServiceException;

    /**
     * Executes the var service reset command.
     *
     * @throws IOException
     * @throws InternalServiceException
     */
    public void resetToDefaults()
            throws IOException, InternalServiceException;

    /**
     * Executes the var service persist command.
     *
     * @throws IOException
     * @throws InternalServiceException
     */
    public void persist()
            throws IOException, InternalServiceException;

    /**
     * Executes the var restore command.
     *
     * @throws IOException
     * @throws InternalServiceException
     */
    public void restore()
            throws IOException, InternalServiceException;

    /**
     * Executes the var service list command and returns all variable name=value pairs.
     *
     * @throws IOException
     * @throws InternalServiceException
     */
    public Variable[] list()
            throws IOException, InternalServiceException;
}
