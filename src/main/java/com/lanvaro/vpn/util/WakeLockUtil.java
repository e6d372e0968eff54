package com.lanvaro.vpn.util;

import android.content.Context;
import android.os.PowerManager;

/**
 * A partial wake lock that keeps the CPU running while a polled task works. Each run of the task
 * acquires it again and the service releases it once, so the lock is not reference-counted.
 */
public class WakeLockUtil {

	private PowerManager.WakeLock wakeLock = null;

	public synchronized void acquireWakeLock() {
		if (wakeLock == null) {
			PowerManager pm = (PowerManager) App.getContext().getSystemService(Context.POWER_SERVICE);
			wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WakeLockUtil.class.getName());
			wakeLock.setReferenceCounted(false);
		}
		wakeLock.acquire();
	}

	public synchronized void releaseWakeLock() {
		if (wakeLock != null && wakeLock.isHeld()) {
			wakeLock.release();
		}
	}
}
