package com.lanvaro.vpn.core.message;

import com.lanvaro.vpn.core.exception.LanvaRoException;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class ChangePwdRespMessage extends BYODMessage {

	private byte[] tlvs;
	
	public byte[] getTlvs() {
		return tlvs;
	}

	public void setTlvs(byte[] tlvs) {
		this.tlvs = tlvs;
	}

	public ChangePwdRespMessage()
	{
		this.setType(BYOD_CHANGE_PWD_RSP);
	}
	
	@Override
	public byte[] encode() throws LanvaRoException {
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
