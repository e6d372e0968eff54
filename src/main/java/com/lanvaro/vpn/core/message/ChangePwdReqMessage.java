/*
 * Builds the password-change request: the caller sets the TLV body, and encode writes an 8-byte
 * header with BYOD_CHANGE_PWD (0x0d) ahead of it.
 */
package com.lanvaro.vpn.core.message;

import com.lanvaro.vpn.core.exception.LanvaRoException;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class ChangePwdReqMessage extends BYODMessage {

	private byte[] tlvs;
	
	public byte[] getTlvs() {
		return tlvs;
	}

	public void setTlvs(byte[] tlvs) {
		this.tlvs = tlvs;
	}

	public ChangePwdReqMessage()
	{
		this.setType(BYOD_CHANGE_PWD);
	}
	
	@Override
	public byte[] encode() throws LanvaRoException {
		ByteBuffer buf = ByteBuffer.allocate(64 * 1024);
		buf.put((byte) 0x21);
		buf.put((byte) 0);
		buf.putShort((short) getType());
		// The header is byte 0x21, flag 0, a two-byte type and a four-byte total length, so a
		// 30-byte body gives 38.
		buf.putInt((short)(tlvs.length + 8));
		buf.put(tlvs);
		
		((Buffer) buf).flip();
		byte[] bsResult = new byte[buf.limit()];
		buf.get(bsResult);
		
		return bsResult;
	}
}
