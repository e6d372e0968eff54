/*
 * A single worker thread takes raw byte messages queued by put, decodes each with
 * BYODMessageFactory and passes it to the handler chosen by its type. The one-second poll timeout
 * also drives a watchdog. While the static flag is set and lastRecieverTime is more than 30
 * seconds old, the watchdog notifies observers with "revalidate". If ReconnectService.count is
 * nonzero, it first clears the VPN send queue, disconnects both connections, starts
 * ReconnectService and writes a log entry. The static fields are shared by every instance and are
 * public, so other classes can reset or disable the watchdog.
 */
package com.lanvaro.vpn.core.ssl;

import android.content.Intent;

import com.lanvaro.vpn.R;
import com.lanvaro.vpn.core.handler.BYODHandler;
import com.lanvaro.vpn.core.handler.BYODHandlerFactory;
import com.lanvaro.vpn.core.message.BYODMessage;
import com.lanvaro.vpn.core.message.BYODMessageFactory;
import com.lanvaro.vpn.core.observer.BYODObserver;
import com.lanvaro.vpn.core.observer.BYODObserverManager;
import com.lanvaro.vpn.core.task.ReconnectService;
import com.lanvaro.vpn.core.vpn.BYODVPNConnection;
import com.lanvaro.vpn.ui.model.LogModel;
import com.lanvaro.vpn.util.App;
import com.lanvaro.vpn.util.DaoHelper;
import com.lanvaro.vpn.util.WisdombudUtil;

import java.util.Date;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class BYODSSLRecieverAllocation extends Thread {

	/**
	 * Static and shared by all instances. It is refreshed on every received message and again when
	 * the watchdog fires, so silence triggers the watchdog at most once per 30 seconds.
	 */
	public static long lastRecieverTime = System.currentTimeMillis();
	/**
	 * When false, the 30-second check is skipped, but received messages are still decoded and
	 * dispatched.
	 */
	public static boolean flag=true;
	
	// 信息接收队列
	private BlockingQueue<byte[]> queue = null;
	// 线程状态标志
	public boolean isRun = true;

	public BYODSSLRecieverAllocation() {
		queue = new LinkedBlockingQueue<byte[]>();
		this.setName("ssl reciever allocation thread");
	}

	public void run() {

		while (isRun) {
			try {
				// The one-second timeout lets the loop recheck isRun and the silence timer even
				// when nothing arrives, so clearing isRun stops the thread within about a second.
				byte[] msg = queue.poll(1, TimeUnit.SECONDS);
				if (msg == null) {
					// 超过30秒未收到服务器消息
					if (flag && System.currentTimeMillis() - lastRecieverTime > 30 * 1000) {
						// Reset before the teardown so the next trigger needs another full 30
						// seconds of silence. For example, firing at t=31s means the next one
						// cannot come before about t=61s.
						lastRecieverTime = System.currentTimeMillis();
						// Only ReconnectService increments count, so teardown and restart happen
						// only once a reconnect attempt has been made. Otherwise observers are
						// just notified.
						if (ReconnectService.count != 0) {
							try {
								// 清空VPN发送队列
								BYODVPNConnection.getInstance().removeAllTask();
							} catch (Exception e) {
								e.printStackTrace();
							}
							BYODSSLConnection.getInstance().disconnect();
							BYODVPNConnection.getInstance().disconnect();
							
							// 开启自动重连
							Intent service = new Intent(App.getContext(),ReconnectService.class);
							App.getContext().startService(service);
							
							LogModel log = new LogModel();
							log.setTimeStamp(WisdombudUtil.dataTimeFormat(new Date()));
							String content = App.getContext().getString(R.string.server_no_response);
							log.setLogContent(content);
							new DaoHelper(App.getContext()).getDao(LogModel.class).create(log);
						}
						for (BYODObserver observer : BYODObserverManager.observerList) {
							observer.msgFeedback(BYODMessage.BYOD_SSL_CONNECT, "revalidate",App.getContext().getString(R.string.server_no_response));
						}

					}
				} else {
					lastRecieverTime = System.currentTimeMillis();
					// Decode failures, an unknown type or a handler exception are caught by the
					// outer catch, and the loop goes on with the next message.
					BYODMessage message = BYODMessageFactory.decode(msg);
					BYODHandler handler = BYODHandlerFactory.getHandler(message.getType());
					/* 消息处理 */
					handler.execMessage(message);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}
	/**
	 * 放入字节序列到队列尾部
	 * 
	 * @param message
	 *            字节序列元素
	 * @throws InterruptedException
	 */
	public void put(byte[] message) throws InterruptedException {
		// The queue was created without a capacity, so put does not wait for space.
		queue.put(message);
	}

}
