/*
 * Asks the user, through the system discoverability dialog, to make this device discoverable,
 * using one instance shared by the whole process. prepare must run first to supply a context and
 * allow asking. tryAskingForBluetooth then shows the dialog at most once every five seconds, and
 * only while the device is not already discoverable.
 */
package com.evsalia.net.rs1.bluetooth;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;

public class BluetoothEnabler {

	private static final BluetoothEnabler instance = new BluetoothEnabler();

	public static BluetoothEnabler get() {
		return instance;
	}
	
	
	private Context context;
	private Integer requestCode = null;
	/**
	 * Time of the last dialog launch in milliseconds; starting at zero lets the first call
	 * through.
	 */
	private volatile long lastTime = 0L;
	private boolean mayGo = false;

	public synchronized void prepare(Context context, Integer requestCode) {
		this.context = context;
		this.requestCode = requestCode;
		mayGo = true;
	}

	public synchronized void prepareAndTryAskingForBluetooth(Context context,
			Integer requestCode) {
		prepare(context, requestCode);
		tryAskingForBluetooth();
	}

	public synchronized void tryAskingForBluetooth() {
		final BluetoothAdapter ba = BluetoothAdapter.getDefaultAdapter();
		if (ba == null || context == null || !mayGo)
			return;
		if (ba.getScanMode() == BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE)
			return; // already discoverable
		final long time = System.currentTimeMillis();
		// With lastTime at 10000, a call at 14000 is skipped and a call at 15001 launches the
		// dialog.
		if (time - lastTime > 5 * 1000) {
			lastTime = time;
			final Intent discoverableIntent = new Intent(
					BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
			// Requests 300 seconds of discoverability.
			discoverableIntent.putExtra(
					BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 300);
			// A result is requested only when there is a code and the context is an Activity.
			// Other contexts need FLAG_ACTIVITY_NEW_TASK to start an activity.
			if (requestCode != null && context instanceof Activity) {
				((Activity) context).startActivityForResult(
						discoverableIntent, requestCode);
			} else {
				context.startActivity(discoverableIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
			}
		}
	}
	
	public synchronized void reportBluetoothRequestFinished() {
		mayGo = true;
	}

}
