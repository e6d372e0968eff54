/*
 * The service runs a login in the background and reacts to the resulting observer callbacks by
 * switching screens. onStartCommand registers the observer, reads a VpnConfigInfo from the "info"
 * extra and calls CoreInterface.login on a new thread. Callbacks reach msgHandle. A "success"
 * result with BYOD_NEW_KEY opens the connect screen and closes the main and SMS screens. "success"
 * with BYOD_KEY_DONE calls CoreInterface.newKey. An "sms" result closes any open SMS screen and
 * opens a new one.
 */
package com.lanvaro.vpn.core.task;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.lanvaro.vpn.core.CoreInterface;
import com.lanvaro.vpn.core.message.BYODMessage;
import com.lanvaro.vpn.core.observer.BYODObserver;
import com.lanvaro.vpn.core.observer.BYODObserverManager;
import com.lanvaro.vpn.ui.MainActivity;
import com.lanvaro.vpn.ui.SmsActivity;
import com.lanvaro.vpn.ui.SmsActivity_;
import com.lanvaro.vpn.ui.VpnConnectActivity_;
import com.lanvaro.vpn.ui.model.VpnConfigInfo;

public class LoginService extends Service {
	/**
	 * Runs the base behaviour first, then routes every callback to msgHandle. Only the results
	 * "success" and "sms" lead to any action there.
	 */
	public final BYODObserver observer = new BYODObserver(LoginService.class.getName()) {
		@Override
		public void msgFeedback(short type, String result, String msg) {
			super.msgFeedback(type, result, msg);
			LoginService.this.msgHandle(type, result, msg);
		}
	};
	
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		BYODObserverManager.getInstance().addObserver(observer);
		// START_NOT_STICKY, returned below, keeps the system from recreating the service with a
		// null intent, so this intent always comes from an explicit start.
		VpnConfigInfo info = (VpnConfigInfo) intent.getSerializableExtra("info");
		login(info);
		return START_NOT_STICKY;
	}
	
	public void login(final VpnConfigInfo info) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Runs on its own thread so onStartCommand returns without waiting for the login
				// to finish.
				CoreInterface.login(info);
			}
		}).start();
	}
	
	public void msgHandle(short type, String result, String msg) {
		if ("success".equals(result)) {
			switch (type) {
			case BYODMessage.BYOD_NEW_KEY:
				Intent intent = new Intent(this, VpnConnectActivity_.class);
				// FLAG_ACTIVITY_NEW_TASK is required because the activity is started from a
				// Service context rather than from an activity.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);

				// Each screen is closed in its own try so a failure on one still lets the other
				// close. The static reference is cleared so later calls do not reuse a finished
				// activity.
				try {
					if (MainActivity.instance != null) {
						MainActivity.instance.endProgressBar();
						MainActivity.instance.finish();
						MainActivity.instance = null;
					}
				} catch (Exception e) {
				}
				try {
					if (SmsActivity.instance != null) {
						SmsActivity.instance.endProgressBar();
						SmsActivity.instance.finish();
						SmsActivity.instance = null;
					}
				} catch (Exception e) {
				}
				break;
			case BYODMessage.BYOD_KEY_DONE:
				// 处理返回的新密钥
				CoreInterface.newKey();
				break;
			default:
				break;
			}
		}else if ("sms".equals(result)) {
			try {
				if (SmsActivity.instance != null) {
					SmsActivity.instance.finish();
					SmsActivity.instance = null;
				}
			} catch (Exception e) {
			}
			try {
				// SmsActivity_ keeps its own instance field, so it is checked and cleared
				// separately from SmsActivity.
				if (SmsActivity_.instance != null) {
					SmsActivity_.instance.finish();
					SmsActivity_.instance = null;
				}
			} catch (Exception e) {
			}
			try {
				// Any exception is swallowed, including when no main screen instance exists.
				MainActivity.instance.endProgressBar();
			} catch (Exception e) {
			}
			Intent intent = new Intent(this, SmsActivity_.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		System.out.println("Service:onDestroy");
	}
}
