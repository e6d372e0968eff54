package com.lanvaro.vpn.util;

import android.content.Context;
import android.os.PowerManager;

/**
 * A partial wake lock that keeps the CPU running while a polled task works.
 */
public class WakeLockUtil {

	private PowerManager.WakeLock wakeLock = null;

	public void acquireWakeLock() {
		if (wakeLock == null) {
			PowerManager pm = (PowerManager) App.getContext().getSystemService(Context.POWER_SERVICE);
			wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WakeLockUtil.class.getName());
		}
		wakeLock.acquire();
	}

	public void releaseWakeLock() {
		if (wakeLock != null && wakeLock.isHeld()) {
			wakeLock.release();
		}
	}
}
