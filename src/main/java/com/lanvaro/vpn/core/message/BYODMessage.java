/*
 * Holds the header fields shared by the message classes (version, flag, type, length) and the
 * numeric code for each message type, and leaves encode to subclasses. BYODMessageFactory fills
 * these fields when it decodes. The shown request classes write fixed version and flag bytes
 * instead of reading these fields.
 */
package com.lanvaro.vpn.core.message;

import com.lanvaro.vpn.core.exception.LanvaRoException;

public abstract class BYODMessage {
	private  long version;
	private  long flag;
	private  long type;
	private  long length;


	public static final short BYOD_AUTH			= 0x01;
	public static final short BYOD_CLT_INFO		= 0x02;
	public static final short BYOD_SET_IP		= 0x03;
	public static final short BYOD_SET_ROUTE	= 0x04;
	public static final short BYOD_NEW_KEY		= 0x05;
	public static final short BYOD_KEY_DONE		= 0x06;
	public static final short BYOD_CLT_LOGOUT	= 0x07;
	public static final short BYOD_SVR_DISCONN	= 0x08;
	public static final short BYOD_CONN_KEEPALIVE = 0x09;
	
	/**
	 * BYODMessageFactory.decode has no case for this code, nor for BYOD_SMS_TIMEOUT or
	 * BYOD_SSL_CONNECT, so receiving any of them throws.
	 */
	public static final short BYOD_DISCONN_LOGON	= 0x40;
	
	public static final short BYOD_RE_KEY		= 0x0a;
	public static final short BYOD_HOST_CHECK	= 0x0b;
	public static final short BYOD_CHANGE_PWD	= 0x0d;
	public static final short BYOD_SMS_AUTH_REQ	= 0x0f;
	public static final short BYOD_SMS_AUTH_REQ_RSP = 0x10;
	/**
	 * These decimal codes fit into the hex sequence: 14 is 0x0e, 17 is 0x11 and 18 is 0x12.
	 */
	public static final short BYOD_SMS_AUTH     = 17;
	public static final short BYOD_CHANGE_PWD_RSP = 14;
	public static final short BYOD_SMS_AUTH_RSP = 18;	
	public static final short BYOD_SMS_TIMEOUT	= 0x50;
	
	public static final short BYOD_SSL_CONNECT	= 0x30;
	public long getVersion() {
		return version;
	}

	public void setVersion(long version) {
		this.version = version;
	}

	public long getFlag() {
		return flag;
	}

	public void setFlag(long flag) {
		this.flag = flag;
	}

	public long getType() {
		return type;
	}

	public void setType(long type) {
		this.type = type;
	}

	public long getLength() {
		return length;
	}

	public void setLength(long length) {
		this.length = length;
	}
	
	/**
	 * Returns the complete frame, header plus body. The shown subclasses compute the length field
	 * from the body, not from getLength.
	 */
	public abstract byte[] encode() throws LanvaRoException;
}
