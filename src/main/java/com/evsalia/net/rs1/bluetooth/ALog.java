package com.evsalia.net.rs1.bluetooth;

import android.util.Log;

/**
 * Logs through android.util.Log with the class's simple name as the tag.
 */
class ALog {
	private final String tag;

	public ALog(Class<?> cls) {
		tag = cls.getSimpleName();
	}

	public void d(String message) {
		Log.d(tag, message);
	}

	public void w(String message) {
		Log.w(tag, message);
	}
}
