/*
 * Reads encrypted datagrams from the tunnel socket, decrypts them and sorts each one into
 * heartbeat, application data or a server control command. Application packets are written to the
 * output stream and counted in the shared session config, while heartbeats reset the static
 * heartbeat timing values. Control commands tear down, restart or reconnect the session through
 * BYODVPNConnection, BYODSSLConnection, CoreInterface and ReconnectService, and then notify the
 * registered observers. Each event that sets a message is also stored as a LogModel row.
 */
package com.lanvaro.vpn.core.vpn;

import android.content.Intent;
import android.util.Log;

import com.lanvaro.vpn.R;
import com.lanvaro.vpn.core.CoreInterface;
import com.lanvaro.vpn.core.StateCode;
import com.lanvaro.vpn.core.message.BYODMessage;
import com.lanvaro.vpn.core.model.CtrlMessage;
import com.lanvaro.vpn.core.model.ICMPHeader;
import com.lanvaro.vpn.core.model.IPHeader;
import com.lanvaro.vpn.core.observer.BYODObserver;
import com.lanvaro.vpn.core.observer.BYODObserverManager;
import com.lanvaro.vpn.core.ssl.BYODSSLConnection;
import com.lanvaro.vpn.core.task.HeartbeatService;
import com.lanvaro.vpn.core.task.ReconnectService;
import com.lanvaro.vpn.core.tlv.ByteUtil;
import com.lanvaro.vpn.ui.model.LogModel;
import com.lanvaro.vpn.util.App;
import com.lanvaro.vpn.util.DaoHelper;
import com.lanvaro.vpn.util.PollingUtils;
import com.lanvaro.vpn.util.SecurityUtil;
import com.lanvaro.vpn.util.WisdombudUtil;
import com.j256.ormlite.dao.Dao;

import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.nio.ByteBuffer;
import java.sql.SQLException;
import java.util.Date;

/**
 * 接收消息做加解密处理
 * 
 */
public class BYODVPNTunnelReciever extends Thread {
	
	protected ByteBuffer byteBuf = ByteBuffer.allocateDirect(Short.MAX_VALUE);
	
	private final DatagramSocket socket;
	
	/**
	 * Reused for every datagram; 32767 bytes is the largest datagram read in one piece, and
	 * DatagramPacket drops any excess.
	 */
	private final byte[] recbuf = new byte[Short.MAX_VALUE];
	
	/**
	 * Shares recbuf, so each packet must be copied out before the next receive overwrites it.
	 */
	private final DatagramPacket rec = new DatagramPacket(recbuf, recbuf.length);
	
	private final OutputStream out;
	
	public boolean isRun = true;
	
	private Dao<LogModel, Long> logDao = null;
	
	public BYODVPNTunnelReciever(DatagramSocket socket, OutputStream out) {
		try{
			// If the log DAO cannot be created, the error is only printed and logDao stays null.
			logDao = new DaoHelper(App.getContext()).getDao(LogModel.class);
		}catch(SQLException e){
			e.printStackTrace();
		}
		
		this.socket = socket;
        this.out = out;
        
        setName("vpn reciever message tunnel thread");
	}
	
	/**
	 * 根据传进字节数组判定消息类型
	 * 
	 * @param bufMsg
	 * @return 10000 心跳, 10001 普通数据, 其他为控制命令
	 */
	private int getMessageType(byte[] bufMsg) {
		// Defaults to application data and reclassifies only when the parsed IP header's declared
		// length matches the buffer length exactly; the bytes after a fixed 20-byte header are
		// then parsed. For example, an 84-byte buffer whose header declares 84 bytes and protocol
		// 1, carrying an echo request (type 8, code 0) with payload 0, yields
		// MESSAGE_TYPE_HEARTBEAT.
		int messageType = StateCode.MESSAGE_TYPE_APP;
		
		IPHeader ipHeader = IPHeader.createIPHeader(bufMsg);
		
		if (ipHeader != null && ipHeader.getMessageLength() == bufMsg.length) {
			// ICMP
			if (ipHeader.getProtocolType() == 1) {
				ICMPHeader icmpHeader = ICMPHeader.createICMPHeader(ByteUtil.subArray(bufMsg, 20, bufMsg.length - 20));
				if (icmpHeader != null && icmpHeader.getType() == 8 &&
						icmpHeader.getCode() == 0 &&
						(icmpHeader.getPayload() == 0 ||
						 icmpHeader.getPayload() == BYODVPNConnectionConfig.getInstance().getMd5())) {
					messageType = StateCode.MESSAGE_TYPE_HEARTBEAT;
				}
			// UDP
			}else if (ipHeader.getProtocolType() == 17) {
				// Protocol 17 is UDP; only a message with source and destination port 0 and type 1
				// counts as a control command.
				CtrlMessage ctrlMessage = CtrlMessage.createCtrlMessage(ByteUtil.subArray(bufMsg, 20, bufMsg.length - 20));
				if (ctrlMessage != null && ctrlMessage.getSrcPort() == 0 && ctrlMessage.getDstPort() == 0 && ctrlMessage.getType() == 1) {
					// Casting the command to int lets it match the StateCode cases in the run()
					// switch.
					messageType = (int)ctrlMessage.getCommand();
				}
			}
		}
		
		return messageType;		
	}
	
	public void run() {
		byte[] pSource = null;
		byte[] bufMsg = null;
		String content;
		LogModel log;
		
		while (isRun) {	
			try {
				// Blocks until a datagram arrives, so a cleared isRun is noticed only after the
				// next datagram or socket error.
				socket.receive(rec);
				if (rec.getLength() > 0) {
					pSource = ByteUtil.subArray(rec.getData(), 0, rec.getLength());
					bufMsg = SecurityUtil.msgDecrypt(pSource, rec.getLength());
					content = "";
					switch (getMessageType(bufMsg)) {
					case StateCode.MESSAGE_TYPE_HEARTBEAT:
						// When a 5-second heartbeat period is active, the first heartbeat back
						// restores 15 seconds. It stops both the polling and the running
						// HeartbeatService, then restarts polling at 15 * 1000 = 15000 ms.
						if(BYODVPNConnectionConfig.heartPeriod == 5){
							BYODVPNConnectionConfig.second = 0;
							BYODVPNConnectionConfig.heartPeriod = 15;
							PollingUtils.stopPollingService(App.getContext(), HeartbeatService.class, "com.lanvaro.vpn.core.task.HeartbeatService");
							try{
								Intent intent = new Intent(App.getContext(), HeartbeatService.class);
								App.getContext().stopService(intent);
							}catch(Exception e){
								e.printStackTrace();
							}
						
							PollingUtils.startPollingService(App.getContext(), BYODVPNConnectionConfig.heartPeriod * 1000, HeartbeatService.class, "com.lanvaro.vpn.core.task.HeartbeatService");
						}
						
						// On every heartbeat, whatever the period, the second counter is cleared
						// and the period stays at 15.
						BYODVPNConnectionConfig.second = 0;
						BYODVPNConnectionConfig.heartPeriod = 15;
					content = App.getContext().getString(R.string.reciever_heartbate);		
					Log.d("heartbeat", "receive heartbeat at "+WisdombudUtil.dataTimeFormat(new Date()));
						break;
					case StateCode.MESSAGE_TYPE_APP:
						// Application data is counted by its decrypted length and leaves content
						// empty, so it never produces a log row.
						BYODVPNConnectionConfig.getInstance().recieverBytes += bufMsg.length;
						out.write(bufMsg);
						out.flush();

						break;
					case StateCode.MESSAGE_TYPE_DISCONN_CONFIG:
						content = App.getContext().getString(R.string.reciever_change_config);	
						// A configuration change keeps the same config object but sets vpnId to 0
						// and the connection state to false, then starts ReconnectService;
						// observers receive that same object.
						try{
							BYODVPNConnection.getInstance().removeAllTask();
						}catch (Exception e) {
							e.printStackTrace();
						}
						BYODVPNConnection.getInstance().disconnect();
						BYODSSLConnection.getInstance().disconnect();

						BYODVPNConnectionConfig.getInstance().setVpnId(0);
						BYODVPNConnectionConfig.getInstance().setConnectState(false);						
						Intent reconnectIntent = new Intent(App.getContext(), ReconnectService.class);

						App.getContext().startService(reconnectIntent);
						for (BYODObserver observer : BYODObserverManager.observerList) {
							observer.vpnStateNotice(BYODVPNConnectionConfig.getInstance());
						}
						
						break;
					case StateCode.MESSAGE_TYPE_DISCONN_KICKOUT:
						// Kickout stops the service and the VPN connection only, then blank()
						// replaces the config, so the connectState set here and the object sent to
						// observers belong to the fresh instance.
						CoreInterface.stopService();
						BYODVPNConnection.getInstance().disconnect();
						BYODVPNConnectionConfig.blank();						
						BYODVPNConnectionConfig.getInstance().setConnectState(false);
					
						for (BYODObserver observer : BYODObserverManager.observerList) {
							observer.vpnStateNotice(BYODVPNConnectionConfig.getInstance());
						}	
						content = App.getContext().getString(R.string.reciever_kickout);
						break;
					case StateCode.MESSAGE_TYPE_DISCONN_ERR:
					case StateCode.MESSAGE_TYPE_DISCONN_TIMEOUT:
					case StateCode.MESSAGE_TYPE_DISCONN_REKEY:
					case StateCode.MESSAGE_TYPE_DISCONN_BADSPI:
					case StateCode.MESSAGE_TYPE_DISCONN_SATOUCHED:
					case StateCode.MESSAGE_TYPE_DISCONN_DPIDLE: 
					
							// Each of these disconnect reasons logs the same message and restarts
							// ReconnectService, stopping any running instance before starting it
							// again.
							content = App.getContext().getString(R.string.reciever_disconn_dpidle);
							Intent startIntent = new Intent(App.getContext(), ReconnectService.class);						
							try{
								Intent stopIntent = new Intent(App.getContext(), ReconnectService.class);
								App.getContext().stopService(stopIntent);
							}catch (Exception e) {
								e.printStackTrace();
							}
							App.getContext().startService(startIntent);

					
						break;
					case StateCode.MESSAGE_TYPE_DISCONN_LOGON:
						// A logon disconnect tears down the session the same way as a kickout,
						// then also reports BYOD_DISCONN_LOGON with SUCCESS to each observer's
						// msgFeedback.
						CoreInterface.stopService();
						BYODVPNConnection.getInstance().disconnect();
						BYODVPNConnectionConfig.blank();
						BYODVPNConnectionConfig.getInstance().setConnectState(false);
						for (BYODObserver observer : BYODObserverManager.observerList) {
							observer.vpnStateNotice(BYODVPNConnectionConfig.getInstance());
						}	
						content = App.getContext().getString(R.string.reciever_disconn_logon);

						for (BYODObserver observer : BYODObserverManager.observerList) {
							observer.msgFeedback(BYODMessage.BYOD_DISCONN_LOGON, BYODVPNConnectionConfig.SUCCESS, content);
						}
						break;
					default:
						break;
					}
					// Only the cases that set content produce a log row.
					if (!"".equals(content)) {
						log = new LogModel();
						log.setTimeStamp(WisdombudUtil.dataTimeFormat(new Date()));
						log.setLogContent(content);
						logDao.create(log);
					}
				} else {
					// A zero-length datagram causes a short pause before the next receive.
					Thread.sleep(10);
				}	
			} catch (Exception e) {
				e.printStackTrace();
				try {
					// Pausing after an error keeps a receive or decrypt that fails again and again
					// from spinning in a tight loop.
					Thread.sleep(100);	
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}
		}
	}
}
