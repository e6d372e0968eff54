/*
 * The service reconnects the SSL session after a connection loss. Each start loads the DAOs and
 * starts the worker thread. That thread may take a wake lock, then waits the first or the default
 * interval depending on whether count is zero. It then runs the synchronized reconnect loop and
 * stops the service. The loop runs only if a row autoConnection=yes exists, and it repeats while
 * reConnectFlag is set. The number of attempts depends on SMS mode and the autoConnect value. The
 * static count is shared across starts and is read by BYODSSLRecieverAllocation to decide whether
 * to restart reconnection.
 */
package com.lanvaro.vpn.core.task;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.lanvaro.vpn.R;
import com.lanvaro.vpn.core.ssl.BYODSSLConnection;
import com.lanvaro.vpn.core.ssl.BYODSSLConnectionConfig;
import com.lanvaro.vpn.core.vpn.BYODVPNConnectionConfig;
import com.lanvaro.vpn.ui.model.LogModel;
import com.lanvaro.vpn.ui.model.SystemConfigModel;
import com.lanvaro.vpn.util.App;
import com.lanvaro.vpn.util.DaoHelper;
import com.lanvaro.vpn.util.WakeLockUtil;
import com.lanvaro.vpn.util.WisdombudUtil;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;

public class ReconnectService extends Service {

	/**
	 * Within this class count is only incremented, once per loop pass. It selects the initial
	 * wait, is compared with the attempt cap and appears in each log entry.
	 */
	public static int count = 0;
	private Dao<LogModel, Long> logDao = null;
	private Dao<SystemConfigModel, Long> configDao = null;
	private WakeLockUtil wakeLock = null;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		try {
			logDao = new DaoHelper(App.getContext()).getDao(LogModel.class);
			configDao = new DaoHelper(App.getContext()).getDao(SystemConfigModel.class);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		wakeLock = new WakeLockUtil();
		reconnect();
		return START_NOT_STICKY;
	}

	public void reconnect() {
		thread.start();
	}
	
	/**
	 * A Thread can be started only once, so the thread stops the service when it ends and the next
	 * start gets a new instance.
	 */
	Thread thread = new Thread(new Runnable() {
		@Override
		public void run() {
			try {
				SystemConfigModel wakeLockConfig = configDao.queryBuilder()
						.where().eq("systemcfgKey", "wakeLock").and()
						.eq("systemcfgValue", "no").queryForFirst();
				if (wakeLockConfig != null) {
					wakeLock.acquireWakeLock();
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
			Log.i("VPN", "Reconnect service start");
			// A count of zero means no reconnect attempt has been made yet, so the first interval
			// is used.
			if (count == 0) {
				try {
					Thread.sleep(BYODSSLConnectionConfig.FIRSTRECONNECTIONINTERVAL);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			} else {
				try {
					Thread.sleep(BYODSSLConnectionConfig.DEFAULTRECONNECTIONINTERVAL);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			reconnect(BYODSSLConnectionConfig.getInstance());
			// Stopping the service runs onDestroy, which releases the wake lock. The next start
			// gets a new instance with a new thread.
			stopSelf();
		}
	});
	
	private synchronized void reconnect(BYODSSLConnectionConfig config) {
		// Resets the heartbeat cadence so the heartbeat after reconnection starts at 15 seconds
		// with a fresh 45-second budget.
		BYODVPNConnectionConfig.heartPeriod = 15;
		BYODVPNConnectionConfig.second = 0;
		// 加载用户自动重连配置
		int autoConnectNumber = BYODVPNConnectionConfig.getInstance().getAutoConnect();
		List<SystemConfigModel> systemConfigList = queryConfig();

		// Without an autoConnection=yes row no attempt is made and count is left unchanged.
		if (systemConfigList == null || systemConfigList.isEmpty()) {
			return;
		} else {
			Log.i("Reconnect", "User config allow reconnect");
			// The loop ends when the flag is cleared elsewhere, when a connection succeeds, when
			// the cap is reached or on an interrupt.
			while (BYODSSLConnectionConfig.getInstance().reConnectFlag) {
				Log.i("Reconnect", "reConnectFlag is true, count " + count);
				count++;
				// SMS mode ignores autoConnectNumber and keeps retrying through loopReConnect.
				if (BYODVPNConnectionConfig.getInstance().isSMS) {
					try {
						if (loopReConnect(config)) {
							break;
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
						break;
					}
				} else {
					try {
						if (autoConnectNumber > 0) {
							try {
								insertLog();
							} catch (Exception e) {
								e.printStackTrace();
							}
							if (BYODSSLConnection.getInstance().connect(config)) {
								BYODSSLConnection.getInstance().auth(config);
								break;
							} else {
								// count is static and incremented before this check, so attempts
								// from earlier starts count toward the cap. For example, with
								// autoConnectNumber 3 and count 2 on entry, one failed attempt
								// raises count to 3 and the loop stops.
								if (count >= autoConnectNumber) {
									Log.d("Reconnect","reconnect count >= autoConnectNumber");
									break;
								}
								// Sleeps only when another attempt will follow, pacing the
								// retries.
								Thread.sleep(BYODSSLConnectionConfig.DEFAULTRECONNECTIONINTERVAL);
							}
						} else if (autoConnectNumber == 0){
							Log.d("Reconnect", "autoConnectNumber = 0");
							break;
						} else {
							Log.d("Reconnect", "autoConnectNumber < 0");
							if (loopReConnect(config)) {
								break;
							} else {
								// Retries until connect succeeds, with loopReConnect's own sleep
								// spacing the attempts.
								continue;
							}
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
						break;
					}
				}
			}
		}
	}

	/**
	 * Returns true only after connect succeeded and auth was sent. On failure it sleeps the
	 * default interval before returning false, so callers loop at that pace.
	 */
	private boolean loopReConnect(BYODSSLConnectionConfig config) throws InterruptedException {
		boolean retVal = false;
		try {
			insertLog();
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (!BYODSSLConnection.getInstance().connect(config)) {
			Thread.sleep(BYODSSLConnectionConfig.DEFAULTRECONNECTIONINTERVAL);
		} else {
			BYODSSLConnection.getInstance().auth(config);
			retVal = true;
		}
		return retVal;
	}

	private List<SystemConfigModel> queryConfig() {
		List<SystemConfigModel> systemConfigList = null;
		try {
			systemConfigList = configDao.queryBuilder().where()
					.eq("systemcfgKey", "autoConnection").and()
					.eq("systemcfgvalue", "yes").query();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return systemConfigList;
	}

	private void insertLog() throws SQLException {
		LogModel autoConnectLog = new LogModel();
		autoConnectLog.setTimeStamp(WisdombudUtil.dataTimeFormat(new Date()));
		// The message includes the current value of count, which gives the attempt number.
		autoConnectLog.setLogContent(App.getContext().getString(R.string.auto_reconnect) + " " + count + " "+ App.getContext().getString(R.string.auto_reconnect_number));
		logDao.create(autoConnectLog);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		wakeLock.releaseWakeLock();
		// An interrupt during a sleep inside the reconnect loop ends the loop through its
		// InterruptedException break. During the initial wait it only shortens the wait.
		thread.interrupt();
		thread = null;
		Log.i("VPN", "Reconnect service stop");
	}

}
