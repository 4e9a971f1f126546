/*
 * Runs the Bluetooth side of a local service. On start it checks that an adapter exists and is
 * enabled, opens a ConnectionsHandler for incoming connections, and starts a Discoverer whose scan
 * results pass through a PairingMonitor. Devices that are found or lost reach the delegate as
 * names built by composeUserName, and createConnectionToRemoteService turns such a name back into
 * a lazy outgoing connection. Failures are reported on a separate thread. stop closes the handler
 * at once and tears down the rest under connectionLock on a background thread.
 */
package com.evsalia.net.rs1.bluetooth;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.evsalia.net.rs1.Connection;
import com.evsalia.net.rs1.LocalService;

public class BluetoothLocalService extends LocalService {

	private static final String TAG = BluetoothLocalService.class
			.getSimpleName();

	/**
	 * Must be an Activity, because start posts its work through runOnUiThread.
	 */
	private final Context _context;
	private final Object connectionLock = new Object();
	private Discoverer _discoverer;
	private PairingMonitor _pairingMonitor;

	private final String _sessionID;
	private final String _userID;
	private boolean _wasStarted = false;
	private ConnectionsHandler _conh = null;

	public BluetoothLocalService(Context context, String sessionID,
			String userID) {
		_context = context;
		_sessionID = sessionID;
		_userID = userID;
	}

	public void start() {
		// Only the flag check is synchronized, so a second start call returns without effect. The
		// startup itself runs later on the UI thread.
		synchronized (this) {
			if (_wasStarted)
				return;
			_wasStarted = true;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				((Activity) _context).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// connectionLock makes startup and the teardown in stop run one after the
						// other, so the teardown never sees a partly built set of components.
						synchronized (connectionLock) {
							startAsync();
						}
						Log.d(TAG, "Started bluetooth local service.");
					}
				});
			}
		}).start();
	}

	private void reportFail() {
		// The delegate is notified on a new thread so the UI thread running startAsync is not
		// blocked by the callback.
		new Thread(new Runnable() {
			@Override
			public void run() {
				final LocalServiceDelegate d = _delegate;
				if (d != null) {
					d.onLocalServiceFailed(BluetoothLocalService.this);
				}
			}
		}).start();
	}
	
	private void startAsync() {
		// check for Bluetooth support
		BluetoothAdapter bluetoothAdapter = null;
		try {
			bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		} catch (Throwable t) {
			t.printStackTrace();
			reportFail(); // no Bluetooth support
			return;
		}
		if (bluetoothAdapter == null) {
			reportFail(); // no Bluetooth support
			return;
		}
		
		

		// check if Bluetooth is enabled
		if (!bluetoothAdapter.isEnabled()) {
			reportFail(); // Bluetooth disabled
			return;
		}

		// The constructor throws when the server cannot be opened, and that is treated as
		// Bluetooth being busy.
		try {
			_conh = new ConnectionsHandler(_sessionID, _userID,
					new ServerListener(), _context);
		} catch (Exception e) {
			// Any error from showing the toast is ignored, so the failure is still reported.
			try {
				Toast.makeText(_context, "Bluetooth is busy. Cannot connect.",
						Toast.LENGTH_SHORT).show();
			} catch (Throwable t) {
			}
			e.printStackTrace();
			reportFail();
			return; // already busy - cannot start
		}

		// The pairing monitor is built before the discoverer, because the discoverer's listener
		// forwards each found device and each finished cycle to it.
		_pairingMonitor = new PairingMonitor(new ForwardingEventsListener());
		_discoverer = new Discoverer(_context, bluetoothAdapter,
				new ForwardingDiscovererListener(_pairingMonitor));
		_discoverer.start();
	}

	@Override
	public void stop() {
		// The handler is closed at once on the calling thread. The locked teardown closes it again
		// asynchronously, and ConnectionsHandler.close swallows errors.
		final ConnectionsHandler ch = _conh;
		if (ch != null)
			ch.close();
		new Thread(new Runnable() {
			@Override
			public void run() {
				synchronized (connectionLock) {
					if (_discoverer != null) {
						_discoverer.closeAsync();
						_discoverer = null;
					}
					_pairingMonitor = null; // no callbacks
					if (_conh != null) {
						_conh.closeAsync();
						_conh = null;
					}
				}
				Log.d(TAG, "Stopped bluetooth local service.");
			}
		}).start();
	}

	@Override
	public Connection createConnectionToRemoteService(String serviceID) {
		// serviceID has the composeUserName form, so "$BT;AA:BB:CC:DD:EE:FF;Phone" gives strs[1] =
		// "AA:BB:CC:DD:EE:FF", the MAC used to reach the device. A semicolon inside the device
		// name does not move index 1.
		String[] strs = serviceID.split(";");
		return _conh.createLazyConnector(strs[1]);
	}

	public static String composeUserName(BluetoothDevice bd) {
		// The name is a $BT marker, the MAC address and the device name, joined by semicolons.
		return String.format("$BT;%s;%s", bd.getAddress(), bd.getName());
	}
	
	private static class ForwardingDiscovererListener implements
			Discoverer.DiscovererListener {

		private final PairingMonitor pm;

		public ForwardingDiscovererListener(PairingMonitor pairingMonitor) {
			pm = pairingMonitor;
		}

		@Override
		public void onCycleStarted() {
		}

		@Override
		public void onFoundDevice(BluetoothDevice newlyFound) {
			pm.handleFoundDevice(newlyFound);
		}

		@Override
		public void onCycleFinished(BluetoothDevice[] foundDevices) {
			pm.handleCycleFinished(foundDevices);
		}
	}

	private class ServerListener implements
			MgBluetoothSocketServer.Listener {

		@Override
		public void onConnection(MgBluetoothSocketConnection mgsc,
				String serviceID) {
			// The delegate is read into a local so the null check and the call use the same
			// reference.
			final LocalServiceDelegate delegate = _delegate;
			if (delegate != null) {
				delegate.onLocalServiceCreatedIncomingConnection(
						BluetoothLocalService.this, serviceID, mgsc);
			}
		}

		@Override
		public void onFail() {
			// A server failure shuts the whole service down.
			stop();
		}
	}

	private class ForwardingEventsListener implements
			PairingMonitor.EventsListener {
		@Override
		public void onRemovedPaired(BluetoothDevice device) {
			remove(device);
		}

		@Override
		public void onAddedPaired(BluetoothDevice device) {
			add(device);
		}

		@Override
		public void onRemovedNotPaired(BluetoothDevice device) {
			remove(device);
		}

		@Override
		public void onAddedNotPaired(BluetoothDevice device) {
			add(device);
		}

		/**
		 * add and remove share this listener's monitor, so its delegate notifications are
		 * delivered one at a time.
		 */
		private synchronized void add(BluetoothDevice device) {
			if (device == null)
				return;
			final String name = composeUserName(device);
			final LocalServiceDelegate d = _delegate;
			if (d != null)
				d.onLocalServiceFoundRemoteService(BluetoothLocalService.this,
						name);
		}

		private synchronized void remove(BluetoothDevice device) {
			if (device == null)
				return;
			final String name = composeUserName(device);
			final LocalServiceDelegate d = _delegate;
			if (d != null)
				d.onLocalServiceLostRemoteService(BluetoothLocalService.this,
						name);
		}
	}

}
