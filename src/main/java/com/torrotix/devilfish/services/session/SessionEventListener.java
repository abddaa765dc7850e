package com.torrotix.devilfish.services.session;

/**
 * Defines callback handlers for session events.
 * This should be registered with a SessionService
 * using addSessionEventListener().
 */
@Deprecated
public interface SessionEventListener {

    /**
     * This event occurs when the session is closed.
     *
     * @param sessionHandle    the closed session.
     */
    public void handleSessionClosed(SessionHandle sessionHandle);

}
