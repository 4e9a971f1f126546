/*
 * Forwards each session callback to a listener held only through a weak reference, so being the
 * session's delegate does not keep that listener reachable. Once the listener has been
 * garbage-collected, callbacks are dropped silently.
 */
package com.evsalia.net.rs1.sync;

import com.evsalia.net.rs1.Connection;
import com.evsalia.net.rs1.ServicesSession;
import com.evsalia.net.rs1.ServicesSession.ServicesSessionListener;

import java.lang.ref.WeakReference;

public class WeakServicesSessionListener implements ServicesSessionListener {
	private final WeakReference<ServicesSessionListener> wspm;

	public WeakServicesSessionListener(ServicesSessionListener ssl) {
		wspm = new WeakReference<ServicesSessionListener>(ssl);
	}

	@Override
	public void onServicesSessionAddedRemoteService(ServicesSession servicesSession,
			String remoteServiceID) {
		// Reading the reference once into a local keeps the listener reachable from the null check
		// through the call.
		ServicesSessionListener spm = wspm.get();
		if (spm != null) {
			spm.onServicesSessionAddedRemoteService(servicesSession,
					remoteServiceID);
		}
	}

	@Override
	public void onServicesSessionRemovedRemoteService(ServicesSession servicesSession,
			String remoteServiceID) {
		ServicesSessionListener spm = wspm.get();
		if (spm != null) {
			spm.onServicesSessionRemovedRemoteService(servicesSession,
					remoteServiceID);
		}
	}

	@Override
	public void onServicesSessionCreatedIncomingConnection(
			ServicesSession servicesSession, String remoteUserID,
			Connection connection) {
		ServicesSessionListener spm = wspm.get();
		if (spm != null) {
			spm.onServicesSessionCreatedIncomingConnection(servicesSession,
					remoteUserID, connection);
		}
	}
}
