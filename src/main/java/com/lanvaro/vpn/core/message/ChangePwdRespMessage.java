package com.lanvaro.vpn.core.message;

/**
 * The gateway's answer to ChangePwdReqMessage: the same header and TLV body.
 */
public class ChangePwdRespMessage extends ChangePwdReqMessage {

	public ChangePwdRespMessage()
	{
		this.setType(BYOD_CHANGE_PWD_RSP);
	}
}
