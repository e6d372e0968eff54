/*
 * The service sends a periodic keep-alive through the VPN. Each start runs one PollingThread
 * cycle, which may take a wake lock and update the static counters second and heartPeriod in
 * BYODVPNConnectionConfig. It then queues a fixed ICMP echo packet on the VPN sender, logs it, and
 * asks PollingUtils to start this service again after heartPeriod seconds. The cadence therefore
 * comes from repeated service starts, not a loop. When second reaches 45 at the normal period, the
 * period drops to 5 seconds. When it reaches 45 again at 5 seconds, the cycle disconnects,
 * notifies observers and hands over to ReconnectService instead of scheduling another beat.
 */
package com.lanvaro.vpn.core.task;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.lanvaro.vpn.R;
import com.lanvaro.vpn.core.observer.BYODObserver;
import com.lanvaro.vpn.core.observer.BYODObserverManager;
import com.lanvaro.vpn.core.ssl.BYODSSLConnection;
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

import java.nio.ByteBuffer;
import java.sql.SQLException;
import java.util.Date;

public class HeartbeatService extends Service {
	
	/**
	 * Passed to PollingUtils so the scheduled restart targets this service.
	 */
	public static final String ACTION = "com.lanvaro.vpn.core.task.HeartbeatService";

	private Dao<LogModel, Long> logDao;
	private Dao<SystemConfigModel, Long> configDao;
	private WakeLockUtil wakeLock = null;
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		try {
			logDao = new DaoHelper(App.getContext()).getDao(LogModel.class);
			configDao = new DaoHelper(App.getContext()).getDao(SystemConfigModel.class);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		wakeLock = new WakeLockUtil();
	}
	
	@Override
	public void onStart(Intent intent, int startId) {
		// Every start runs exactly one heartbeat cycle on a new thread, keeping database and queue
		// work off the main thread.
		new PollingThread().start();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Releases the wake lock PollingThread may have acquired for this cycle.
		wakeLock.releaseWakeLock();
		System.out.println("Service:onDestroy");
	}

	/* IP头为20字节，ICMP头为8字节，数据为16字节，总长度为44字节  */
	private void sendHeartbeat() {
		// The buffer is far larger than the packet. The flip below trims it to the bytes actually
		// put.
		ByteBuffer byteBuffer = ByteBuffer.allocate(65535);

		//IP Header, ipVersion = 4, 总长度 = 44
		byteBuffer.put((byte) 0x45);
		byteBuffer.put((byte) 0x00);
		byteBuffer.put((byte) 0x00);
		byteBuffer.put((byte) 44);
		
		byteBuffer.put((byte) 0x40);
		byteBuffer.put((byte) 0x19);
		byteBuffer.put((byte) 0x00);
		byteBuffer.put((byte) 0x00);

		//TTL = 32, protocol = 1 ---> ICMP Package，校验和
		byteBuffer.put((byte) 0x20);
		byteBuffer.put((byte) 0x01);
		byteBuffer.put((byte) 0x5a);
		byteBuffer.put((byte) 0xb9);
		//源ip
		byteBuffer.put((byte) 0x00);
		byteBuffer.put((byte) 0x00);
		byteBuffer.put((byte) 0x00);
		byteBuffer.put((byte) 0x00);
		//目的ip
		byteBuffer.put((byte) 0x00);
		byteBuffer.put((byte) 0x00);
		byteBuffer.put((byte) 0x00);
		byteBuffer.put((byte) 0x00);

		//ICMP Header，类型8（回显请求），代码0，校验和
		byteBuffer.put((byte) 8);
		byteBuffer.put((byte) 0x00);
		byteBuffer.put((byte) 0xb7);
		byteBuffer.put((byte) 0xe6);
		
		//标识符与序号
		byteBuffer.put((byte) 0x40);
		byteBuffer.put((byte) 0x19);
		byteBuffer.put((byte) 0x00);
		byteBuffer.put((byte) 0x00);
		
		//数据
		byteBuffer.put((byte) 0x00);
		byteBuffer.put((byte) 0x00);
		byteBuffer.put((byte) 0x00);
		byteBuffer.put((byte) 0x00);
		byteBuffer.put((byte) 0x00);
		byteBuffer.put((byte) 0x00);
		byteBuffer.put((byte) 0x00);
		byteBuffer.put((byte) 0x00);
		byteBuffer.put((byte) 0x00);
		byteBuffer.put((byte) 0x00);
		byteBuffer.put((byte) 0x00);
		byteBuffer.put((byte) 0x00);
		byteBuffer.put((byte) 0x00);
		byteBuffer.put((byte) 0x00);
		byteBuffer.put((byte) 0x00);
		byteBuffer.put((byte) 0x00);

		byteBuffer.flip();
		
		// After flip the limit equals the number of bytes written, 44 here, so sendMsg holds only
		// the packet and not the whole 65535-byte buffer.
		byte[] sendMsg = new byte[byteBuffer.limit()];
		byteBuffer.get(sendMsg);
		
		try {
			// A failure to queue is only printed. The log entry below is still written, as if the
			// beat had been sent.
			BYODVPNConnection.getInstance().putSenderQueue(sendMsg);
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			LogModel log = new LogModel();
			log.setTimeStamp(WisdombudUtil.dataTimeFormat(new Date()));
			log.setLogContent(App.getContext().getString(R.string.send_heartbate));
			logDao.create(log);
			Log.d("heartbeat","send heartbeat at "+WisdombudUtil.dataTimeFormat(new Date()));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	class PollingThread extends Thread {
		public void run() {
			try {
				SystemConfigModel wakeLockConfig = configDao.queryBuilder()
						.where().eq("systemcfgKey", "wakeLock").and()
						.eq("systemcfgValue", "no").queryForFirst();
				// The wake lock is acquired only if a config row with wakeLock equal to "no"
				// exists.
				if(wakeLockConfig != null){
					wakeLock.acquireWakeLock();
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
			// Retries the DAO load in case onCreate could not get it.
			if (logDao == null) {
				try {
					logDao = new DaoHelper(App.getContext()).getDao(LogModel.class);
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
			//累计达到45秒：若已是5秒心跳则判定超时并断开重连，否则将心跳间隔改为5秒
			if (BYODVPNConnectionConfig.second >= 45) {
				if (BYODVPNConnectionConfig.heartPeriod == 5) {
					try {
						LogModel log = new LogModel();
						log.setTimeStamp(WisdombudUtil.dataTimeFormat(new Date()));
						log.setLogContent(App.getContext().getString(R.string.heartbeat_timeout));
						logDao.create(log);
					} catch (Exception e) {
						e.printStackTrace();
					}
					
					// Restoring the 15-second period and a zero counter means heartbeats after the
					// reconnect start a fresh 45-second budget.
					BYODVPNConnectionConfig.heartPeriod = 15;
					BYODVPNConnectionConfig.second = 0;
					try {
						// 清空VPN发送队列
						BYODVPNConnection.getInstance().removeAllTask();
					} catch (Exception e) {
						e.printStackTrace();
					}
					BYODVPNConnection.getInstance().disconnect();
					BYODSSLConnection.getInstance().disconnect();
					// The VPN is marked disconnected with id 0 before observers read this config
					// through vpnStateNotice.
					BYODVPNConnectionConfig.getInstance().setVpnId(0);
					BYODVPNConnectionConfig.getInstance().setConnectState(false);
					
					for (BYODObserver observer : BYODObserverManager.observerList) {
						observer.vpnStateNotice(BYODVPNConnectionConfig.getInstance());
					}
					// 开启自动重连
					Intent service = new Intent(App.getContext(),ReconnectService.class);
					App.getContext().startService(service);
					// Returning here skips scheduling, so heartbeats stop until something starts
					// this service again.
					return;
				} else {
					BYODVPNConnectionConfig.heartPeriod = 5;
					BYODVPNConnectionConfig.second = 0;
				}
			}
			// The interval is added before sending, so second counts the time until this beat's
			// successor.
			BYODVPNConnectionConfig.second += BYODVPNConnectionConfig.heartPeriod;
			sendHeartbeat();
			// The period is converted to milliseconds, for example 5 becomes 5000, and the next
			// start of this service is scheduled.
			PollingUtils.startPollingService(App.getContext(),
					BYODVPNConnectionConfig.heartPeriod*1000,HeartbeatService.class, ACTION);
		}
	}

}
