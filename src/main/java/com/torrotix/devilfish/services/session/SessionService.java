package com.torrotix.devilfish.services.session;

import com.torrotix.devilfish.server.Service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Defines a service for creating and propagating session changes.
 * This allows callers to register a listener for an event.  The event will be called when
 * the client session is closed for any reason.
 *
 * @see SessionHandle
 */
@Deprecated
//**************************************************************************************************
// SessionService
//**************************************************************************************************
public class SessionService implements Service {
    
	//**********************************************************************************************
	// Class
	//**********************************************************************************************
    
	//**********************************************************************************************
	// SessionInfo
	//**********************************************************************************************
    static class SessionInfo {

		//******************************************************************************************
		// INSTANCE
		//******************************************************************************************

		private List listenerList = new ArrayList();
        
		//------------------------------------------------------------------------------------------
		void addListener(SessionEventListener listener) {
			listenerList.add(listener);
		}
        
		//------------------------------------------------------------------------------------------
		void removeListener(SessionEventListener listener) {
			listenerList.remove(listener);
		}
        
		//------------------------------------------------------------------------------------------
		SessionEventListener[] getListenerArray() {
			SessionEventListener result[] = new SessionEventListener[listenerList.size()];
			listenerList.toArray(result);
			return result;
		}
        
	}
    
	//**********************************************************************************************
	// INSTANCE
	//**********************************************************************************************
    
	/**
	 * The next handle is just numerically increased, so the client can't supply the handle
	 * itself.  Plus this guarantees uniqueness.
	 */
	private long nextHandleId = 0;
    
	/**
	 * Keeps track of all the sessions that have been started.
	 */
	private Map handle2info = Collections.synchronizedMap(new HashMap());

	//----------------------------------------------------------------------------------------------
	public SessionService() {
        
	}

	//----------------------------------------------------------------------------------------------
	public String getServiceName() {
		return "Session";
	}

	//----------------------------------------------------------------------------------------------
	/**
	* Starts a client session with this service.  Only clients with a starting session can add
	* listeners for events on the state of their current client session with this service.
	*
	* @return the handle to the newly created session.
	*/
	public SessionHandle startSession() {
		SessionHandle result = new SessionHandle(getNextHandleId());
		handle2info.put(result, new SessionInfo());
		return result;
	}

	public void endSession(SessionHandle handle)
		throws SessionNotFoundException {
		SessionInfo info = (SessionInfo) handle2info.remove(handle);
		if (info != null) {
			SessionEventListener[] listenerArray = info.getListenerArray();
			for (int i = 0; i < listenerArray.length; i++) {
				listenerArray[i].handleSessionClosed(handle);
			}
		} else {
			throw new SessionNotFoundException(handle);
		}
	}

	//----------------------------------------------------------------------------------------------
	/**
	 * Returns a list of the handles to available sessions.
	 */
	public SessionHandle[] getHandleArray() {
		SessionHandle[] result = null;
		Set handleSet = handle2info.keySet();
		result = new SessionHandle[handleSet.size()];
		handleSet.toArray(result);
		return result;
	}

	//----------------------------------------------------------------------------------------------
	/**
	 * Returns session metadata associated with the given handle.
	 */
	public SessionInfo getSessionInfo(SessionHandle handle) {
		return (SessionInfo) handle2info.get(handle);
	}

	//----------------------------------------------------------------------------------------------
	public void addSessionEventListener(SessionHandle handle, SessionEventListener listener)
		throws SessionNotFoundException {
		SessionInfo info = (SessionInfo) handle2info.get(handle);
		if (info != null) {
			info.addListener(listener);
		} else {
			throw new SessionNotFoundException(handle);
		}
	}

	//----------------------------------------------------------------------------------------------
	public void removeSessionEventListener(SessionHandle handle, SessionEventListener listener)
		throws SessionNotFoundException {
		SessionInfo info = (SessionInfo) handle2info.get(handle);
		if (info != null) {
			info.removeListener(listener);
		} else {
			throw new SessionNotFoundException(handle);
		}
	}

	//----------------------------------------------------------------------------------------------
	public SessionEventListener[] getSessionEventListenerList(SessionHandle handle)
		throws SessionNotFoundException {
		SessionEventListener[] result = null;
		SessionInfo info = (SessionInfo) handle2info.get(handle);
		if (info != null) {
			result = info.getListenerArray();
		} else {
			throw new SessionNotFoundException(handle);
		}
		return result;
	}

	//----------------------------------------------------------------------------------------------
	private synchronized long getNextHandleId() {
		return nextHandleId++;
	}
}
