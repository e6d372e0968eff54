package com.lanvaro.vpn.core.message;

/**
 * The gateway's answer to SmsReqMessage: the same header and TLV body.
 */
public class SmsRespMessage extends SmsReqMessage {

	public SmsRespMessage()
	{
		this.setType(BYOD_SMS_AUTH_REQ_RSP);
	}
}
