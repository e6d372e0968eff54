/*
 * Runs a thread that drains an unbounded queue of outgoing packets, encrypts each one through
 * SecurityUtil.msgEncrypt and sends it on the tunnel socket. Producers call put(), and clearing
 * isRun stops the loop within about one second.
 */
package com.lanvaro.vpn.core.vpn;

import com.lanvaro.vpn.util.SecurityUtil;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * 发送数据包做加解密处理
 * 
 */
public class BYODVPNTunnelSender extends Thread {

	private final DatagramSocket socket;
		
	/**
	 * 消息队列
	 */
	private BlockingQueue<byte[]> queue = null;
	
	public boolean isRun = true;
	
	public BYODVPNTunnelSender(DatagramSocket socket) {
		this.socket = socket;
		
		queue = new LinkedBlockingQueue<byte[]>();
		
		setName("send message tunnel thread");
	}
	
	public void run() {
		byte[] message = null;
		byte[] byteMsg = null;
		
		while (isRun) {
			try {
				message = queue.poll(1, TimeUnit.SECONDS);
				if (message != null) {
					byteMsg = SecurityUtil.msgEncrypt(message, message.length);	
					// The packet carries no address, so the socket must already be connected. A
					// SocketException is only printed, while other errors also pause for 100 ms.
					socket.send(new DatagramPacket(byteMsg, byteMsg.length));
				}
			} catch (SocketException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
				try {
					Thread.sleep(100);	
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}
		}
	}

	public void put(byte[] message) throws InterruptedException {
		queue.put(message);	
	}
}
