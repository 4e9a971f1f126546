/*
 * Shares one Wi-Fi multicast lock by counting retains: the first retain creates and acquires it,
 * and the release that brings the count to zero releases and discards it.
 */
package com.evsalia.net.rs1.jmdns;

import android.net.wifi.WifiManager;

class SharedMulticastLock {
	
	private static WifiManager.MulticastLock _wifiLock = null;
	private static int count = 0;
	
	synchronized static void retain(WifiManager wifi) {
		if (_wifiLock == null) {
			_wifiLock = wifi.createMulticastLock("com.evsalia.SharedMulticastLock");
			_wifiLock.setReferenceCounted(true);
			_wifiLock.acquire();
		}
		count++;
	}
	
	synchronized static void release() {
		count--;
		// Extra releases clamp the count at zero instead of going negative.
		if (count <= 0) {
			count = 0;
			if (_wifiLock != null) {
				_wifiLock.release();
				_wifiLock = null;			
			}
		}
	}
}
