/*
 * Fans each announced event out to registered listeners and answers with a fixed acknowledgement.
 * The static getInstance looks the service up in the process-wide ServiceRegistry instead of
 * holding its own instance, and throws a runtime exception if none is registered.
 */
package com.torrotix.devilfish.services.announce;

import com.torrotix.devilfish.server.Service;
import com.torrotix.devilfish.server.ServiceRegistry;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AnnounceService implements Service {

	public static AnnounceService getInstance() {
		AnnounceService result = null;
		
		// This requires ServiceRegistry to be a singleton
		ServiceRegistry registry = ServiceRegistry.getInstance();
		result = (AnnounceService) registry.getService(AnnounceServiceConstants.SERVICE_NAME);
		
		if (result == null) {
			throw(new RuntimeException("AnnounceService is not registered with the ServiceRegistry"));
		}
		
		return result;
	}
	
	
	private List eventListeners = null;
	
	
	public AnnounceService() {
		eventListeners = new ArrayList();
	}
	

	@Override
	public String getServiceName() {
		return AnnounceServiceConstants.SERVICE_NAME;
	}

	
	public void addAnnounceEventListener(AnnounceEventListener listener) {
		synchronized (eventListeners) {
			eventListeners.add(listener);
		}
	}
	

	public String announce(AnnounceEvent event) {
		// Listeners are copied under the lock and called outside it, so a listener may register
		// others without deadlock; listeners added mid-announce miss this event.
		List listenersCopy = new ArrayList();
		
		synchronized (eventListeners) {
			listenersCopy.addAll(eventListeners);
		}
		
		Iterator itr = listenersCopy.iterator();
		while (itr.hasNext()) {
			AnnounceEventListener listener = (AnnounceEventListener) itr.next();
			listener.handleAnnounceEvent(event);
		}
		
		return AnnounceServiceConstants.ACKNOWLEDGE;
	}
}
