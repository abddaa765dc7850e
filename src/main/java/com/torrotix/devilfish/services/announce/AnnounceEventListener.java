/*
 * Callback that AnnounceService invokes synchronously for every announced event.
 */
package com.torrotix.devilfish.services.announce;

public interface AnnounceEventListener {
	public void handleAnnounceEvent(AnnounceEvent event);
}
