/*
 * Watches whether the VPN connection service is still running, with one check per start. Each
 * start spawns a PollingThread, which may hold a wake lock and then takes one of two paths. If the
 * VPN service still runs, it re-arms polling for another check. If the VPN service is gone, it
 * stops polling and this service, marks the config disconnected, disconnects, blanks the config,
 * notifies each registered observer and writes a disconnect log row. The DAOs and the wake lock
 * helper are set up in onCreate and shared with the thread, and onDestroy releases the lock.
 */
package com.lanvaro.vpn.core.task;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.lanvaro.vpn.R;
import com.lanvaro.vpn.core.observer.BYODObserver;
import com.lanvaro.vpn.core.observer.BYODObserverManager;
import com.lanvaro.vpn.core.vpn.BYODVPNConnection;
import com.lanvaro.vpn.core.vpn.BYODVPNConnectionConfig;
import com.lanvaro.vpn.ui.model.LogModel;
import com.lanvaro.vpn.ui.model.SystemConfigModel;
import com.lanvaro.vpn.util.App;
import com.lanvaro.vpn.util.DaoHelper;
import com.lanvaro.vpn.util.PollingUtils;
import com.lanvaro.vpn.util.WakeLockUtil;
import com.lanvaro.vpn.util.WisdombudUtil;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.Date;

public class VpnStateService extends Service {
	private WakeLockUtil wakeLock = null;
	private Dao<SystemConfigModel, Long> configDao;
	private Dao<LogModel, Long> logDao;
	public static final String ACTION = "com.lanvaro.vpn.core.task.VpnStateService";
	
	public void onCreate() {
		try {
			this.logDao = new DaoHelper(App.getContext()).getDao(LogModel.class);
			this.configDao = new DaoHelper(App.getContext()).getDao(SystemConfigModel.class);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		wakeLock = new WakeLockUtil();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onStart(Intent intent, int startId) {
		// Each start gets its own thread, so the checks run off the main thread, and two starts
		// close together can run two checks at once.
		new PollingThread().start();
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		wakeLock.releaseWakeLock();
		System.out.println("Service:onDestroy");
	}
	
	class PollingThread extends Thread {
		@Override
		public void run() {
		    	//Step1，查看SystemConfig表中对应数据。
			try {
				// The lock is acquired only when a wakeLock row with value "no" exists, the same
				// rule the rekey service uses.
				SystemConfigModel config = VpnStateService.this.configDao.queryBuilder().where().eq("systemcfgKey", "wakeLock").and().eq("systemcfgValue", "no").queryForFirst();
				//表为空，取消屏幕唤醒标志，其他情况可看做打开屏幕唤醒标志
				if(null != config) {
					wakeLock.acquireWakeLock();
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
			
			//Step2，查看VPN状态
			
			boolean vpnActive = WisdombudUtil.isServiceWorked("com.lanvaro.vpn.core.vpn.BYODVPNConnection");
			if(!vpnActive) {
				// Stopping this service leads Android to call onDestroy, which releases the wake
				// lock, while this thread carries on with the remaining steps.
				PollingUtils.stopPollingService(App.getContext(), VpnStateService.class, VpnStateService.ACTION);
				//Step2.1、停止VPN状态检查线程
				Intent intent = new Intent(App.getContext(), VpnStateService.class);
				App.getContext().stopService(intent);
				
				//Step2.3、设置更新连接状态
				BYODVPNConnectionConfig.getInstance().setConnectState(false);
				
				//Step2.4、断开VPN连接
				BYODVPNConnection.getInstance().disconnect();
				
				//Step2.5、清空连接配置
				BYODVPNConnectionConfig.blank();
				
				//Step2.6、通知连接状态发生变化
				for(BYODObserver observer : BYODObserverManager.observerList) {
					// Observers receive whatever getInstance returns after blank has run.
					observer.vpnStateNotice(BYODVPNConnectionConfig.getInstance());
				}
				
				//Step2.2、更新日志数据表
				try {
					// Fetches the DAO again if onCreate failed to create it, so the disconnect
					// still gets logged.
					if(null == logDao){
						logDao = new DaoHelper(App.getContext()).getDao(LogModel.class);
					}
					LogModel log = new LogModel();
					log.setTimeStamp(WisdombudUtil.dataTimeFormat(new Date()));
					log.setLogContent(App.getContext().getString(R.string.vpn_disconnect));
					logDao.create(log);
				} catch (SQLException e) {
					e.printStackTrace();
				} 
				// The polling stays stopped: the next check comes with the next connection.
				return;
			}
			
			// Another check 60,000 ms later while the VPN service runs.
			PollingUtils.startPollingService(App.getContext(), BYODVPNConnectionConfig.VPNMONITORSERVICE * 1000, VpnStateService.class, VpnStateService.ACTION);
		}
	}
}
