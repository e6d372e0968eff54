/*
 * Builds the client-info request with type BYOD_CLT_INFO. encode returns exactly 8 header bytes
 * followed by the TLV body set beforehand.
 */
package com.lanvaro.vpn.core.message;

import com.lanvaro.vpn.core.exception.LanvaRoException;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class CltInfoReqMessage extends BYODMessage  {


	private byte[] tlvs;
	
	public byte[] getTlvs() {
		return tlvs;
	}

	public void setTlvs(byte[] tlvs) {
		this.tlvs = tlvs;
	}

	public CltInfoReqMessage()
	{
		this.setType(BYOD_CLT_INFO);
	}
	
	@Override
	public byte[] encode() throws LanvaRoException {
		// The 64 KiB buffer limits the frame size: a body longer than 65528 bytes makes put throw
		// BufferOverflowException.
		ByteBuffer buf = ByteBuffer.allocate(64 * 1024);
		buf.put((byte) 0x21);
		buf.put((byte) 0);
		buf.putShort((short) getType());
		buf.putInt((short)(tlvs.length + 8));
		buf.put(tlvs);
		
		((Buffer) buf).flip();
		byte[] bsResult = new byte[buf.limit()];
		buf.get(bsResult);
		
		return bsResult;
	}
}
