package com.lanvaro.vpn.core.message;

/**
 * The gateway's answer to SmsAuthReqMessage: the same header and TLV body.
 */
public class SmsAuthRespMessage extends SmsAuthReqMessage {

	public SmsAuthRespMessage()
	{
		this.setType(BYOD_SMS_AUTH_RSP);
	}
}
