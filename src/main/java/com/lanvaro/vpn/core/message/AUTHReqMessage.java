/*
 * Builds the authentication request: the caller sets the TLV body, then encode puts an 8-byte
 * header in front of it, carrying the BYOD_AUTH type from the constructor.
 */
package com.lanvaro.vpn.core.message;

import com.lanvaro.vpn.core.exception.LanvaRoException;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class AUTHReqMessage extends BYODMessage {

	private byte[] tlvs;
	
	public byte[] getTlvs() {
		return tlvs;
	}

	public void setTlvs(byte[] tlvs) {
		this.tlvs = tlvs;
	}

	public AUTHReqMessage()
	{
		this.setType(BYOD_AUTH);
	}
	
	@Override
	public byte[] encode() throws LanvaRoException {
		ByteBuffer buf = ByteBuffer.allocate(64 * 1024);
		buf.put((byte) 0x21);
		buf.put((byte) 0);
		buf.putShort((short) getType());
		// Call setTlvs first, or this line throws NullPointerException. The length includes the 8
		// header bytes, so a 12-byte body gives 20.
		buf.putInt((short)(tlvs.length + 8));
		buf.put(tlvs);
		
		((Buffer) buf).flip();
		byte[] bsResult = new byte[buf.limit()];
		buf.get(bsResult);
		
		return bsResult;
	}
}
