/*
 * Runs one rekey round each time the service is started, then schedules its own next start.
 * onCreate sets up the config DAO and the wake lock helper. onStart stops the heartbeat polling
 * and service, may take a wake lock, asks the shared SSL connection to rekey with the shared SSL
 * config, and re-arms polling. onDestroy releases the wake lock.
 */
package com.lanvaro.vpn.core.task;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.lanvaro.vpn.core.ssl.BYODSSLConnection;
import com.lanvaro.vpn.core.ssl.BYODSSLConnectionConfig;
import com.lanvaro.vpn.core.vpn.BYODVPNConnectionConfig;
import com.lanvaro.vpn.ui.model.SystemConfigModel;
import com.lanvaro.vpn.util.App;
import com.lanvaro.vpn.util.DaoHelper;
import com.lanvaro.vpn.util.PollingUtils;
import com.lanvaro.vpn.util.WakeLockUtil;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

public class RekeyService extends Service{
	private Dao<SystemConfigModel, Long> configDao;
	private WakeLockUtil wakeLock = null;
	public static final String ACTION = "com.lanvaro.vpn.core.task.RekeyService";
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onCreate(){
		try {  
			this.configDao = new DaoHelper(App.getContext()).getDao(SystemConfigModel.class);  
		} catch (SQLException e) {  
			e.printStackTrace();  
		} 
		wakeLock = new WakeLockUtil();
	
	}

	/**
	 * Android's default onStartCommand calls this on each start request, so every polling fire
	 * runs one full round. Nothing in this method restarts the heartbeat service.
	 */
	public void onStart(Intent intent, int startId) {
		//Step1、关闭心跳服务
		PollingUtils.stopPollingService(App.getContext(), HeartbeatService.class, "com.lanvaro.vpn.core.task.HeartbeatService");
		try {
			Intent serviceIntent = new Intent(App.getContext(), HeartbeatService.class);
			App.getContext().stopService(serviceIntent);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		//Step2、查看SystemConfig表中对应数据。
		try {
			// The wake lock is taken only when a row with key wakeLock and value "no" exists; no
			// row, or a failed query, leaves it unheld.
			SystemConfigModel config = this.configDao.queryBuilder().where().eq("systemcfgKey", "wakeLock").and().eq("systemcfgValue", "no").queryForFirst();
			//表为空，取消屏幕唤醒标志，其他情况可看做打开屏幕唤醒标志
			if(null != config) {
				wakeLock.acquireWakeLock();
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		//Step3、进行rekey协商
		BYODSSLConnection.getInstance().rekey(BYODSSLConnectionConfig.getInstance());
		
		
		//Step4、启动下一个rekey发送周期。
		PollingUtils.startPollingService(App.getContext(), BYODVPNConnectionConfig.REKEYPERIOD * 1000, RekeyService.class, RekeyService.ACTION);
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		wakeLock.releaseWakeLock();
	}

}
