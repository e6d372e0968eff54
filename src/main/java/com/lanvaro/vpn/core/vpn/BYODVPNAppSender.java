/*
 * Thread that repeatedly reads up to 65535 bytes from the stream, copies exactly the bytes read,
 * adds their count to the shared config's senderBytes and puts the copy on the connection's sender
 * queue. It stops when isRun is cleared, or on an IOException or interrupt.
 */
package com.lanvaro.vpn.core.vpn;

import com.lanvaro.vpn.core.tlv.ByteUtil;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads app packets from the input stream and queues them for sending to the VPN.
 */
public class BYODVPNAppSender extends Thread{
	
	public boolean isRun = true;
	
	private final InputStream in;
	
	public BYODVPNAppSender(InputStream in)
	{
		this.in = in;
		this.setName("vpn send app message thread");
	}
	
	@Override
	public void run() {
		byte[] b;
		try
		{
			while(isRun)
			{
				b = new byte[65535];
				int len = in.read(b);
				// End of stream (-1) does not stop the loop; the thread sleeps 10 ms and reads
				// again.
				if (len == 0 || len == -1) {
					Thread.sleep(10);
					continue;
				}

				BYODVPNConnectionConfig.getInstance().senderBytes += len;
				BYODVPNConnection.getInstance().putSenderQueue(
						ByteUtil.subArray(b, 0L, len));
			}
		} catch (IOException e)
		{
			e.printStackTrace();
		} catch (InterruptedException e)
		{
			e.printStackTrace();
		}
	}
}
