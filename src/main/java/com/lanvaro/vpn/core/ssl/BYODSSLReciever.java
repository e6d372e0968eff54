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
	public boolean isRun;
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
				int length = inputStream.read(buffer);
				if (length != -1 && length != 0) {
					byteBuf.put(buffer, 0, length);
					((Buffer) byteBuf).flip(); // 准备读取数据
					byte[] rawTmp = new byte[byteBuf.limit()];
					byteBuf.get(rawTmp);
					Log.i("VPN", "SSL接收到服务器消息, 类型:" + ByteUtil.toNumberic(rawTmp, 3L, 1L));
					if (ByteUtil.takeHigh(rawTmp).equals("2")) {
						long len = ByteUtil.toNumberic(rawTmp, 4L, 4L);
						// Byte 3 is the type and bytes 4 to 7 are the length. Example: a length of
						// 20 queues the first 20 bytes, and anything later in this read is
						// discarded by clear.
						byte[] res = ByteUtil.subArray(rawTmp, 0L, len);
						BYODSSLConnection.getInstance().putRecieverQueue(res);
						((Buffer) byteBuf).clear();
					} else {
						((Buffer) byteBuf).clear();
					}
				} else {
					Thread.sleep(100);
				}
			} catch (IOException e) {
				e.printStackTrace();
				// disconnect clears isRun, so the loop ends after this pass.
				BYODSSLConnection.getInstance().disconnect();
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}
}
