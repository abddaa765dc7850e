package com.torrotix.anthill3.heartbeat;

import com.torrotix.devilfish.client.ServiceEndpoint;

import java.io.Serializable;

/**
 * Data object that is used in the broadcast between the agents and the AH central
 */
public class Heartbeat implements Serializable {

    /**
     * Heartbeat is sent as a serialized ObjectMessage body. A fixed id keeps both ends
     * deserializing it as long as field changes stay compatible.
     */
    private static final long serialVersionUID = 1L;
    
    public static final int INITIAL_UPGRADE_VERSION = 1;
    /**
     * Currently the same value as INITIAL_UPGRADE_VERSION.
     */
    public static final int CURRENT_UPGRADE_VERSION = INITIAL_UPGRADE_VERSION;
    
    /**
     * This field is serialized with the heartbeat, so the endpoint's class must itself be
     * Serializable or sending fails.
     */
    private ServiceEndpoint endpoint;
    private String name;
    private String version;
    private String hostname;
    private int upgradeVersion;
    private long startupTime;


    /**
     * Constructor
     * @param anEndpoint -ServiceEndpoint
     * @param aName - name
     * @param aVersion -version
     * @param aHostname -hostname
     * @param aStartupTime -startup timestamp
     */
    public Heartbeat(ServiceEndpoint anEndpoint, String aName, String aVersion, String aHostname, long aStartupTime) {
        setEndpoint(anEndpoint);
        setName(aName);
        setVersion(aVersion);
        setHostname(aHostname);
        // Every new heartbeat starts at INITIAL_UPGRADE_VERSION (1). It changes only through
        // setUpgradeVersion.
        setUpgradeVersion(INITIAL_UPGRADE_VERSION);
        setStartupTime(aStartupTime);
    }

    
    /**
     * @return the ServiceEndpoint 
     */
    public ServiceEndpoint getEndpoint() {
        return endpoint;
    }

    
    /**
     * @param anEndpoint - set the ServiceEndpoint 
     */
    public void setEndpoint(ServiceEndpoint anEndpoint) {
        endpoint = anEndpoint;
    }

    
    /**
     * @return the name 
     */
    public String getName() {
        return name;
    }

    
    /**
     * @param aName - the name 
     */
    public void setName(String aName) {
        name = aName;
    }

    
    /**
     * @return  the version 
     */
    public String getVersion() {
        return version;
    }

    
    /**
     * @param aVersion - the version 
     */
    public void setVersion(String aVersion) {
        version = aVersion;
    }

    
    /**
     * @return the hostname 
     */
    public String getHostname() {
        return hostname;
    }

    
    /**
     * @param aHostname - the hostname 
     */
    public void setHostname(String aHostname) {
        hostname = aHostname;
    }


    /**
     * @return the upgradeVersion 
     */
    public int getUpgradeVersion() {
        return upgradeVersion;
    }


    /**
     * @param anUpgradeVer the upgradeVersion to set 
     */
    public void setUpgradeVersion(int anUpgradeVer) {
        upgradeVersion = anUpgradeVer;
    }


    /**
     * @return the agent startup timestamp
     */
    public long getStartupTime() {
        return startupTime;
    }


    /**
     * @param aStartupTime the agent startup timestamp to set
     */
    public void setStartupTime(long aStartupTime) {
        startupTime = aStartupTime;
    }
}
