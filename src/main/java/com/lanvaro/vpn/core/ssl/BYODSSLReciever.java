package com.lanvaro.vpn.core.ssl;

import android.util.Log;

import com.lanvaro.vpn.core.tlv.ByteUtil;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * ssl通信，接收通道
 */
public class BYODSSLReciever extends Thread {
	public volatile boolean isRun;
	private final BufferedInputStream inputStream;
	private final ByteBuffer byteBuf;

	public BYODSSLReciever(BufferedInputStream inputStream, int bufSize) {
		isRun = true;
		this.inputStream = inputStream;
		byteBuf = ByteBuffer.allocateDirect(bufSize);
	}

	@Override
	public void run() {
		byte[] buffer = new byte[8192];
		while (isRun) {
			try {
				int length = inputStream.read(buffer, 0, byteBuf.remaining());
				if (length != -1 && length != 0) {
					byteBuf.put(buffer, 0, length);
					((Buffer) byteBuf).flip(); // 准备读取数据
					// A read may hold several messages and end inside one: each whole message is
					// queued, and a partial one is kept by compact until the rest arrives.
					while (byteBuf.remaining() >= 8) {
						byte[] rawTmp = new byte[byteBuf.remaining()];
						byteBuf.duplicate().get(rawTmp);
						Log.i("VPN", "SSL接收到服务器消息, 类型:" + ByteUtil.toNumberic(rawTmp, 3L, 1L));
						if (ByteUtil.takeHigh(rawTmp).equals("2")) {
							// Byte 3 is the type and bytes 4 to 7 are the length, header included.
							long len = ByteUtil.toNumberic(rawTmp, 4L, 4L);
							if (len > rawTmp.length) {
								break;
							}
							byte[] res = ByteUtil.subArray(rawTmp, 0L, len);
							BYODSSLConnection.getInstance().putRecieverQueue(res);
							((Buffer) byteBuf).position(byteBuf.position() + (int) Math.max(len, 8));
						} else {
							((Buffer) byteBuf).position(byteBuf.limit());
						}
					}
					byteBuf.compact();
				} else {
					Thread.sleep(100);
				}
			} catch (IOException e) {
				e.printStackTrace();
				// disconnect clears isRun, so the loop ends after this pass. A reader whose
				// connection was already closed leaves the one that replaced it alone.
				if (isRun) {
					BYODSSLConnection.getInstance().disconnect();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}
}
