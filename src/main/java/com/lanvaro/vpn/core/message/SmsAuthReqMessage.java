/*
 * Builds the outgoing message of type BYOD_SMS_AUTH (17). BYODMessageFactory also decodes incoming
 * code 17 into this class, so one class serves both directions.
 */
package com.lanvaro.vpn.core.message;

import com.lanvaro.vpn.core.exception.LanvaRoException;

import java.nio.Buffer;
import java.nio.ByteBuffer;

//simple interactive sms context message 
public class SmsAuthReqMessage extends BYODMessage {

	private byte[] tlvs;
	
	public byte[] getTlvs() {
		return tlvs;
	}

	public void setTlvs(byte[] tlvs) {
		this.tlvs = tlvs;
	}

	public SmsAuthReqMessage()
	{
		this.setType(BYOD_SMS_AUTH);
	}
	
	@Override
	public byte[] encode() throws LanvaRoException {
		ByteBuffer buf = ByteBuffer.allocate(64 * 1024);
		buf.put((byte) 0x21);
		buf.put((byte) 0);
		buf.putShort((short) getType());
		// The body must be set beforehand; with 10 TLV bytes the length field reads 18.
		buf.putInt((short)(tlvs.length + 8));
		buf.put(tlvs);
		
		((Buffer) buf).flip();
		byte[] bsResult = new byte[buf.limit()];
		buf.get(bsResult);
		
		return bsResult;
	}
}
