/*
 * A single writer thread serializes outgoing BYODMessage objects onto the SSL output stream in the
 * order they were queued. put can be called from any thread. run polls with a one-second timeout
 * so it notices isRun turning false. For seven message types it writes a local log entry, then it
 * encodes, writes and flushes each message. A write IOException asks BYODSSLConnection to
 * disconnect, but the loop keeps polling until isRun is cleared.
 */
package com.lanvaro.vpn.core.ssl;

import android.util.Log;

import com.lanvaro.vpn.R;
import com.lanvaro.vpn.core.message.BYODMessage;
import com.lanvaro.vpn.ui.model.LogModel;
import com.lanvaro.vpn.util.App;
import com.lanvaro.vpn.util.DaoHelper;
import com.lanvaro.vpn.util.WisdombudUtil;
import com.j256.ormlite.dao.Dao;

import java.io.IOException;
import java.io.OutputStream;
import java.sql.SQLException;
import java.util.Date;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class BYODSSLSender extends Thread {

	// 消息队列
	private BlockingQueue<BYODMessage> queue = null;
	// 线程状态标志
	public boolean isRun = true;
	private Dao<LogModel, Long> logDao = null;

	// SSL会话输出流
	private final OutputStream out;

	public BYODSSLSender(OutputStream out) {

		try {
			logDao = new DaoHelper(App.getContext()).getDao(LogModel.class);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		this.out = out;
		queue = new LinkedBlockingQueue<BYODMessage>();
		this.setName("Message Dispatcher Thread");
	}

	/**
	 * 消息发送服务
	 */
	public void run() {

		while (isRun) {

			try {
				// The timeout exists only so the loop can re-read isRun. A null result means
				// nothing was queued in that second.
				BYODMessage msg = queue.poll(1, TimeUnit.SECONDS);
				if (msg != null) {
					Log.i("VPN", "SSL客户端向服务器发送消息类型:" + msg.getType());
					/* 将部分发送的消息类型写入日志 */
					String content = "";
					// Only these seven types produce a log entry. Any other type leaves content
					// empty and goes straight to the write.
					if (msg.getType() == BYODMessage.BYOD_AUTH)
						content = App.getContext().getString(R.string.send_auth_msg);
					else if (msg.getType() == BYODMessage.BYOD_CLT_INFO)
						content = App.getContext().getString(R.string.send_clt_info_msg);
					else if (msg.getType() == BYODMessage.BYOD_NEW_KEY)
						content = App.getContext().getString(R.string.send_new_key);
					else if (msg.getType() == BYODMessage.BYOD_SMS_AUTH_REQ)
						content = App.getContext().getString(R.string.send_get_authcode_msg);
					else if (msg.getType() == BYODMessage.BYOD_SMS_AUTH)
						content = App.getContext().getString(R.string.send_sms_auth_msg);
					else if (msg.getType() == BYODMessage.BYOD_CHANGE_PWD)
						content = App.getContext().getString(R.string.send_change_pwd_msg);
					else if (msg.getType() == BYODMessage.BYOD_HOST_CHECK)
						content = App.getContext().getString(R.string.send_host_check);
					
					// The log row is created before writing, so an entry exists even if the send
					// then fails.
					if (content != null && !"".equals(content)) {
						LogModel log = new LogModel();
						log.setTimeStamp(WisdombudUtil.dataTimeFormat(new Date()));
						log.setLogContent(content);
						logDao.create(log);
					}
					out.write(msg.encode());
					// Flushing after each message pushes it to the server right away instead of
					// leaving it buffered in the stream.
					out.flush();
				}
			} catch (IOException e) {
				e.printStackTrace();
				// The failed message is not requeued. It is dropped and the SSL connection is torn
				// down.
				BYODSSLConnection.getInstance().disconnect();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 放入消息到队列尾部
	 * 
	 * @param message
	 *            消息元素
	 * @throws InterruptedException
	 */
	public void put(BYODMessage message) throws InterruptedException {
		queue.put(message);
	}
	
}
