/*
 * Runs a worker thread that takes raw message bytes from an unbounded queue, decodes each one with
 * BYODMessageFactory and hands it to the handler that BYODHandlerFactory returns for its type.
 * Producers call put(); setting isRun to false ends the loop within about one poll timeout.
 */
package com.lanvaro.vpn.core.vpn;

import com.lanvaro.vpn.core.handler.BYODHandler;
import com.lanvaro.vpn.core.handler.BYODHandlerFactory;
import com.lanvaro.vpn.core.message.BYODMessage;
import com.lanvaro.vpn.core.message.BYODMessageFactory;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * 接收消息分配工具
 *
 */
public class BYODVPNRecieverAllocation extends Thread {
	
	public boolean isRun = true;
	
	/**
	 * 消息队列
	 */
	private BlockingQueue<byte[]> queue = null;
	
	public BYODVPNRecieverAllocation() {
		queue = new LinkedBlockingQueue<byte[]>();
		
		setName("vpn allocation reciever message thread");
	}

	
	public void run() {
		BYODMessage message = null;
		BYODHandler handler = null;
		byte[] msg = null;
		
		while (isRun) {
			try {	
				// The one-second timeout lets the loop recheck isRun even when no messages arrive;
				// any exception from decoding or handling drops that message silently.
				msg = queue.poll(1, TimeUnit.SECONDS);
				if (msg != null) {
					message = BYODMessageFactory.decode(msg);
					handler = BYODHandlerFactory.getHandler(message.getType());
					handler.execMessage(message);
				}
			} catch (Exception e) {
			}
		}
	}
	
	public void put(byte[] message) throws InterruptedException {
		queue.put(message);
	}

}
