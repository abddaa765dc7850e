/*
 * Carries one announcement: the announcing endpoint, an optional older-style endpoint, a version
 * and a name, plus an upgradeVersion number recording which field layout the object was written
 * with. New instances carry CURRENT_UPGRADE_VERSION, while readObject pulls each field by name so
 * that streams written before upgradeVersion existed still deserialize and report
 * NO_UPGRADE_VERSION.
 */
package com.torrotix.devilfish.services.announce;

import com.torrotix.devilfish.client.DvlfServiceEndpoint;
import com.torrotix.devilfish.client.ServiceEndpoint;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;

public final class AnnounceEvent implements Serializable {
	/**
	 * Kept fixed so streams written with and without upgradeVersion stay compatible; a changed
	 * value makes older streams fail to deserialize.
	 */
	static final long serialVersionUID = 6986145595708417004L;

	/**
	 * Upgrade version of events serialized without an upgradeVersion field.
	 */
	public final static int NO_UPGRADE_VERSION = 0;
	
	public final static int MONITOR_UPGRADE_VERSION = 1;
	
	public final static int CURRENT_UPGRADE_VERSION = MONITOR_UPGRADE_VERSION;
	
	private DvlfServiceEndpoint endpoint = null;
	
	private ServiceEndpoint oldEndpoint = null;

	private String version = null;
	private String name = null;
	/**
	 * Has no setter; only construction or readObject sets it.
	 */
	private int upgradeVersion = CURRENT_UPGRADE_VERSION;
	
	public AnnounceEvent(DvlfServiceEndpoint endpoint, String version, String name) {
		super();
		this.endpoint = endpoint;
		this.version = version;
		this.name = name;
	}


	public void setEndpoint(DvlfServiceEndpoint endpoint) {
            this.endpoint = endpoint;
	}


	public DvlfServiceEndpoint getEndpoint() {
            return endpoint;
	}


        public String getVersion() {
            return version;
        }


        public void setVersion(String version) {
            this.version = version;
        }

        public ServiceEndpoint getOldEndpoint() {
            return oldEndpoint;
        }


        public void setOldEndpoint(ServiceEndpoint oldEndpoint) {
            this.oldEndpoint = oldEndpoint;
        }

        public String getName() {
            return name;
        }

        
        public void setName(String name) {
            this.name = name;
        }

        public int getUpgradeVersion() {
            return upgradeVersion;
        }

        
        /**
         * Custom deserialization that treats a missing upgradeVersion field
         * as NO_UPGRADE_VERSION.
         */
        private void readObject(
            ObjectInputStream in) throws IOException, ClassNotFoundException {
            // Each get default applies when the stream lacks that field; an old stream without
            // upgradeVersion yields 0, and one without oldEndpoint yields null.
            ObjectInputStream.GetField getField = in.readFields();
            endpoint = (DvlfServiceEndpoint)getField.get("endpoint", null);
            oldEndpoint = (ServiceEndpoint)getField.get("oldEndpoint", null);
            version = (String)getField.get("version", null);
            name = (String)getField.get("name", null);
            upgradeVersion = getField.get("upgradeVersion", NO_UPGRADE_VERSION);
        }
    }
