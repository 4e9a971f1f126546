/*
 * Runs two repeating timer tasks and a broadcast receiver. One task asks BluetoothEnabler for
 * discoverability every 3 seconds, and the other starts a discovery every 5 seconds unless one is
 * already running. The receiver collects ACTION_FOUND devices into foundDevices until
 * ACTION_DISCOVERY_FINISHED hands a snapshot of them to the listener. Both tasks do nothing unless
 * the context is a WildActivity in the foreground. start and closeAsync each take effect only
 * once; closing cancels the timer, unregisters the receiver and stops callbacks.
 */
package com.evsalia.net.rs1.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.evsalia.wild.WildActivity;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Keeps sending bluetooth discoverability requests. Also performs discovery
 * (which is an heavy process, every 5 seconds), and notifies listener about
 * discovery cycles.
 */
class Discoverer {
	/**
	 * Receives discovery notifications.
	 */
	public interface DiscovererListener {
		/**
		 * Discovery cycle start notification.
		 */
		public void onCycleStarted();

		/**
		 * Newly found device notification. Many will come between the cycle
		 * notifications.
		 * 
		 * @param newlyFound
		 */
		public void onFoundDevice(BluetoothDevice newlyFound);

		/**
		 * Discovery cycle finish notification, with the devices found during
		 * the cycle.
		 * 
		 * @param foundDevices
		 */
		public void onCycleFinished(BluetoothDevice[] foundDevices);
	}

	private final ALog log = new ALog(Discoverer.class);
	/**
	 * Guards wasStarted, closed, scanning and foundDevices.
	 */
	private final Object lifecycleLock = new Object();
	/**
	 * Keeps the start of a discovery and the handling of discovery broadcasts from running at the
	 * same time. Where both locks are held, discoveryLock is taken first.
	 */
	private final Object discoveryLock = new Object();
	private final ArrayList<BluetoothDevice> foundDevices = new ArrayList<BluetoothDevice>();

	private boolean wasStarted = false;
	private boolean closed = false;
	/**
	 * True from a discovery started here until its finished broadcast. Devices found while it is
	 * false are still forwarded but are not collected.
	 */
	private boolean scanning = false;
	private boolean registered = false;
	private final Context context;
	private DiscovererListener listener;
	private final BluetoothAdapter bluetoothAdapter;
	private final Timer timer;

	public Discoverer(Context context, BluetoothAdapter ba,
			DiscovererListener listener) {
		this.context = context;
		this.listener = listener;
		bluetoothAdapter = ba;
		// The timer is a daemon, so it does not keep the process alive. A cancelled Timer cannot
		// schedule again, so a closed Discoverer cannot be restarted.
		timer = new Timer("Discoverer", true);
	}

	public void start() {
		synchronized (lifecycleLock) {
			if (wasStarted)
				log.w("cannot start multiple times");
			else {
				wasStarted = true;
				startAll();
			}
		}
	}

	public void closeAsync() {
		synchronized (lifecycleLock) {
			if (closed)
				log.d("already closed");
			else {
				closed = true;
				listener = null;// no callbacks
				stopAll();
			}
		}
	}
	
	@Override
	protected void finalize() throws Throwable {
		// Closing from the finalizer cancels the timer and unregisters the receiver if the owner
		// never called closeAsync.
		super.finalize();
		closeAsync();
	}

	private void startAll() {
		// The same receiver is registered under two filters; the single unregisterReceiver call in
		// stopAll removes both registrations.
		context.registerReceiver(discoveryEventsReceiver, new IntentFilter(
				BluetoothDevice.ACTION_FOUND));
		context.registerReceiver(discoveryEventsReceiver, new IntentFilter(
				BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		registered = true;
		// Discoverability checks start after 50 ms and repeat every 3 s. Discovery attempts start
		// after 100 ms and repeat every 5 s.
		timer.schedule(ensureDiscoverableTask, 50, 3 * 1000);
		timer.schedule(discoveryStarterTask, 100, 5 * 1000);
	}

	private void stopAll() {
		if (bluetoothAdapter != null)
			bluetoothAdapter.cancelDiscovery();
		timer.cancel();
		if (registered) {
			context.unregisterReceiver(discoveryEventsReceiver);
			registered = false;
		}
	}

	private boolean isContextValid() {
		// Any context that is not a WildActivity counts as invalid, so neither task does anything
		// for it.
		return (context instanceof WildActivity) ? ((WildActivity) context)
				.isInForeground() : false;
	}

	private final TimerTask discoveryStarterTask = new TimerTask() {
		@Override
		public void run() {
			if (!isContextValid())
				return;
			synchronized (discoveryLock) { // keep just one discovery
				synchronized (lifecycleLock) {
					// The tick is skipped while the adapter is still discovering, so a cycle
					// longer than 5 s is not restarted.
					if (bluetoothAdapter.isDiscovering() || closed)
						return;
					scanning = true;
					// Clearing here drops any devices left from an earlier cycle that never
					// finished.
					foundDevices.clear();
					bluetoothAdapter.startDiscovery();
					DiscovererListener l = listener;
					if (l != null)
						l.onCycleStarted();
				}
			}
		}
	};

	private final TimerTask ensureDiscoverableTask = new TimerTask() {
		@Override
		public void run() {
			if (!isContextValid())
				return;
			synchronized (lifecycleLock) {
				if (closed)
					return;
				// Runs under lifecycleLock so no request is made after closeAsync has set closed.
				BluetoothEnabler.get().tryAskingForBluetooth();
			}
		}
	};

	private final BroadcastReceiver discoveryEventsReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			synchronized (discoveryLock) {
				synchronized (lifecycleLock) {
					if (closed)
						return;
				}
				// The listener is read once into a local, so closeAsync setting the field to null
				// cannot cause a call on null.
				DiscovererListener l = listener;
				String action = intent.getAction();
				if (BluetoothDevice.ACTION_FOUND.equals(action)) {
					BluetoothDevice device = intent
							.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
					synchronized (lifecycleLock) {
						if (scanning)
							foundDevices.add(device);
					}
					if (l != null)
						l.onFoundDevice(device);
				} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED
						.equals(action)) {
					BluetoothDevice[] devices;
					synchronized (lifecycleLock) {
						scanning = false;
						// The list is copied and cleared under the lock, and the listener then
						// gets the copy outside lifecycleLock.
						devices = foundDevices
								.toArray(new BluetoothDevice[foundDevices
										.size()]);
						foundDevices.clear();
					}
					if (l != null)
						l.onCycleFinished(devices);
				}
			}
		}
	};

}
