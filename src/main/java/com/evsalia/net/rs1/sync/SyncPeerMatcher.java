/*
 * Finds peers through a ServicesSession that has a JmDNS service (when Wi-Fi is on) and a
 * Bluetooth service, and turns the session's callbacks into queues that a polling thread drains.
 * The callbacks add availability changes and incoming connections (wrapped in ConnectionSync)
 * under a fair lock, and receiveAvailabilityActions and receiveConnectionRequests return the
 * queued entries and clear them. The session reaches this object only through a
 * WeakServicesSessionListener. Call prepare first to ask for Bluetooth; each local service starts
 * one second after construction on the activity's handler, unless the matcher has been closed by
 * then.
 */
package com.evsalia.net.rs1.sync;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Handler;

import com.evsalia.net.rs1.Connection;
import com.evsalia.net.rs1.ServicesSession;
import com.evsalia.net.rs1.ServicesSession.ServicesSessionListener;
import com.evsalia.net.rs1.bluetooth.BluetoothEnabler;
import com.evsalia.net.rs1.bluetooth.BluetoothLocalService;
import com.evsalia.net.rs1.jmdns.JmDnsLocalService;
import com.evsalia.wild.WildActivity;
import com.evsalia.wild.utils.IntegersRegistry;

import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantLock;

public class SyncPeerMatcher implements ServicesSessionListener {
	/**
	 * Request code and result listener from the latest prepare call, kept so the next call can
	 * release them.
	 */
	private static IntegersRegistry.IntegerEntry lastIntegerEntry = null;
	private static WildActivity.OnActivityResultListener lastOarl = null;

	/**
	 * Static call to prepare to creation of SyncPeerMatcher objects. It may ask
	 * the user to enable the local Bluetooth device. You can call it multiple times.
	 *
	 * @param context
	 *            - Pass WildActivity not Activity
	 */
	public synchronized static void prepare(Context context) {
		// If we are in WildActivity then we can handle onActivityResult
		if (context instanceof WildActivity) {
			// Reserves a request code, registers a listener that reports the Bluetooth request as
			// finished when its activity result arrives, and then asks for Bluetooth with that
			// code.
			WildActivity activity = (WildActivity) context;
			IntegersRegistry reg = activity.getRequestCodesRegistry();
			// free last lastIntegerEntry if it is still waiting
			if (lastIntegerEntry != null
					&& reg.wasObtainedHere(lastIntegerEntry)) {
				// Releases the previous code and listener only while the registry still reports
				// the code as obtained here, so repeated prepare calls don't pile up request
				// codes.
				reg.free(lastIntegerEntry);
				activity.unregisterOnActivityResultListener(
						lastIntegerEntry.getId(), lastOarl);
			}
			lastIntegerEntry = reg.obtain();
			lastOarl = new WildActivity.OnActivityResultListener() {
				public void onActivityResult(int requestCode, int resultCode,
						Intent data) {
					BluetoothEnabler.get().reportBluetoothRequestFinished();
				}
			};

			activity.registerOnActivityResultListener(lastIntegerEntry.getId(),
					lastOarl);

			BluetoothEnabler.get().prepareAndTryAskingForBluetooth(context,
					lastIntegerEntry.getId());
		} else {
			// Other contexts pass no request code, so no activity result comes back to this class.
			BluetoothEnabler.get().prepareAndTryAskingForBluetooth(context,
					null);
		}
	}

	public static String generateTrimmedBase64UUID() {
		return ServicesSession.generateTrimmedBase64UUID();
	}

	/**
	 * Guards both queues and _closed; the delayed start runnables take it too, so a start never
	 * overlaps close.
	 */
	private final ReentrantLock lock = new ReentrantLock(true);
	private boolean _userLocked = false;
	private boolean _closed = false;

	/**
	 * Pending "added" and "removed" entries in the order the session reported them.
	 */
	private final ArrayList<AvailabilityEntry> _remoteServicesActions = new ArrayList<AvailabilityEntry>();
	private final ArrayList<ConnectionRequestEntry> _incomingConnections = new ArrayList<ConnectionRequestEntry>();

	private final ServicesSession _session;

	public SyncPeerMatcher(Context context, String protocolCode,
			String localUserID) {
		lock.lock();
		try {
			// The cast throws for any context that isn't a WildActivity, so the later instanceof
			// check always passes once execution gets there.
			Handler handler = ((WildActivity) context).getHandler();

			_session = new ServicesSession(protocolCode, localUserID);
			_session.setDelegate(new WeakServicesSessionListener(this));

			WifiManager wifi = (WifiManager) context
					.getSystemService(Context.WIFI_SERVICE);
			// Any error while creating or adding the JmDNS service is swallowed, and the matcher
			// goes on with Bluetooth alone.
			if (wifi.isWifiEnabled() && context instanceof WildActivity) {
				try {
					final JmDnsLocalService jmdnsls = new JmDnsLocalService(
							wifi, protocolCode, localUserID);
					_session.addLocalService(jmdnsls);
					// Runs 1000 ms later on the handler and checks _closed under the lock, so a
					// matcher closed within that second never starts the service; errors from
					// start are ignored.
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							lock.lock();
							try {
								if (_closed)
									return;
								try {
									jmdnsls.start();
								} catch (Throwable e) {
								}
							} finally {
								lock.unlock();
							}
						}

					}, 1000);
				} catch (Throwable e) {
				}
			}

			final BluetoothLocalService btls = new BluetoothLocalService(
					context, protocolCode, localUserID);
			_session.addLocalService(btls);
			// Same deferred, close-aware start as the JmDNS service, for Bluetooth.
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					lock.lock();
					try {
						if (_closed)
							return;
						try {
							btls.start();
						} catch (Throwable e) {
						}
					} finally {
						lock.unlock();
					}
				}
			}, 1000);

			_session.setPreferredConnectorClass(JmDnsLocalService.class);
		} finally {
			lock.unlock();
		}

	}

	protected void finalize() throws Throwable {
		super.finalize();
		close();
	}

	/**
	 * Repeated calls do nothing; clearing the delegate after closing the session stops further
	 * callbacks. finalize also calls this.
	 */
	public void close() {
		lock.lock();
		try {
			if (_closed)
				return;
			_session.close();
			_session.setDelegate(null);
			_closed = true;
		} finally {
			lock.unlock();
		}
	}

	public String getUserID() {
		return _session.getUserID();
	}

	public int getLocalServicesCount() {
		return _session.getLocalServicesCount();
	}

	/**
	 * Holds the lock until releaseUserLock, which blocks the callbacks and the start runnables
	 * meanwhile; a repeated acquire only warns but still needs its own release.
	 */
	public void acquireUserLock() {
		lock.lock();
		if (_userLocked)
			System.out.println("Lock shouldn't be acquired multiple times.");
		_userLocked = true;
	}

	public void releaseUserLock() {
		_userLocked = false;
		lock.unlock();
	}

	/**
	 * Copies and clears in one locked step, so every entry is returned exactly once; gives an
	 * empty array when nothing is queued.
	 */
	public AvailabilityEntry[] receiveAvailabilityActions() {
		lock.lock();
		try {
			AvailabilityEntry[] tab;
			ArrayList<AvailabilityEntry> l = _remoteServicesActions;
			tab = l.toArray(new AvailabilityEntry[l.size()]);
			l.clear();
			return tab;
		} finally {
			lock.unlock();
		}
	}

	public ConnectionRequestEntry[] receiveConnectionRequests() {
		lock.lock();
		try {
			ConnectionRequestEntry[] tab;
			ArrayList<ConnectionRequestEntry> l = _incomingConnections;
			tab = l.toArray(new ConnectionRequestEntry[l.size()]);
			l.clear();
			return tab;
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Returns a wrapper that is not connected yet; packets flow only after its connect is called.
	 */
	public ConnectionSync createConnectionToServiceWithID(String serviceID) {
		lock.lock();
		try {
			Connection c = _session.createConnectionToRemoteService(serviceID);
			return new ConnectionSync(c);
		} finally {
			lock.unlock();
		}
	}

	@Override
	public void onServicesSessionAddedRemoteService(
			ServicesSession servicesSession, String remoteServiceID) {
		lock.lock();
		_remoteServicesActions.add(new AvailabilityEntry("added",
				remoteServiceID));
		lock.unlock();
	}

	@Override
	public void onServicesSessionRemovedRemoteService(
			ServicesSession servicesSession, String remoteServiceID) {
		lock.lock();
		_remoteServicesActions.add(new AvailabilityEntry("removed",
				remoteServiceID));
		lock.unlock();
	}

	@Override
	public void onServicesSessionCreatedIncomingConnection(
			ServicesSession servicesSession, String remoteUserID,
			Connection connection) {
		lock.lock();
		try {
			// Wrapped without calling connect; in the entry, serviceID holds the remote user ID
			// given by the callback.
			ConnectionSync cs = new ConnectionSync(connection);
			_incomingConnections
					.add(new ConnectionRequestEntry(cs, remoteUserID));
		} finally {
			lock.unlock();
		}
	}

	public static final class AvailabilityEntry {
		public final String action;
		public final String serviceID;

		public AvailabilityEntry(String action, String serviceID) {
			this.action = action;
			this.serviceID = serviceID;
		}
	}

	public static final class ConnectionRequestEntry {
		public final ConnectionSync connection;
		public final String serviceID;

		public ConnectionRequestEntry(ConnectionSync connection,
				String serviceID) {
			this.connection = connection;
			this.serviceID = serviceID;
		}
	}
}
