/*
 * Turns a received frame into a message object. It checks the array size against the header's
 * length field, picks a response class by type code and gives it the body that follows the 8-byte
 * header. It then copies the header fields onto that object. Some codes build no object, and
 * unknown codes throw.
 */
package com.lanvaro.vpn.core.message;

import com.lanvaro.vpn.core.exception.LanvaRoException;
import com.lanvaro.vpn.core.tlv.ByteUtil;

public class BYODMessageFactory {
	public static BYODMessage decode(byte[] bsMsg) throws LanvaRoException {
		BYODMessage byodMsg = null;
		// Bytes 4 to 7 hold the total frame length. A 20-byte array must carry 20 here, or decode
		// throws before it reads the type.
		long nLen = ByteUtil.toNumberic(bsMsg, 4, 4);
		if (bsMsg.length != nLen)
			throw new LanvaRoException("\u6d88\u606f\u957f\u5ea6\u4e0d\u7b26");
		// Bytes 2 and 3 hold the type code; for example, 0x01 selects AUTHRespMessage.
		short nType = (short) ByteUtil.toNumberic(bsMsg, 2, 2);
		switch (nType) {
		// Each case that builds an object copies bytes 8 through nLen-1 as its TLVs, so a 20-byte
		// frame yields 12 TLV bytes.
		case BYODMessage.BYOD_AUTH:
			byodMsg = new AUTHRespMessage();
			((AUTHRespMessage) byodMsg).setTlvs(ByteUtil.subArray(bsMsg,8,nLen-8));
			break;
		case BYODMessage.BYOD_CLT_INFO:
			byodMsg = new CltInfoRespMessage();
			((CltInfoRespMessage) byodMsg).setTlvs(ByteUtil.subArray(bsMsg,8,nLen-8));
			break;
		case BYODMessage.BYOD_SET_IP:
			byodMsg = new SetIPRespMessage();
			((SetIPRespMessage) byodMsg).setTlvs(ByteUtil.subArray(bsMsg,8,nLen-8));
			break;
		case BYODMessage.BYOD_SET_ROUTE:
			byodMsg = new SetRouteRespMessage();
			((SetRouteRespMessage) byodMsg).setTlvs(ByteUtil.subArray(bsMsg,8,nLen-8));
			break;
		case BYODMessage.BYOD_NEW_KEY:
			byodMsg = new NewKeyRespMessage();
			((NewKeyRespMessage) byodMsg).setTlvs(ByteUtil.subArray(bsMsg,8,nLen-8));
			break;
		case BYODMessage.BYOD_KEY_DONE:
			byodMsg = new KeyDoneRespMessage();
			((KeyDoneRespMessage) byodMsg).setTlvs(ByteUtil.subArray(bsMsg,8,nLen-8));
			break;
		// These four codes build no object, so no header is copied and callers must check for
		// null. BYOD_CHANGE_PWD ends up here, while BYOD_CHANGE_PWD_RSP (14) builds an object.
		case BYODMessage.BYOD_CLT_LOGOUT:
		case BYODMessage.BYOD_SVR_DISCONN:
		case BYODMessage.BYOD_CONN_KEEPALIVE:
		case BYODMessage.BYOD_CHANGE_PWD:
			break;
		case BYODMessage.BYOD_RE_KEY:
			byodMsg = new RekeyRespMessage();
			((RekeyRespMessage) byodMsg).setTlvs(ByteUtil.subArray(bsMsg,8,nLen-8));
			break;
		case BYODMessage.BYOD_HOST_CHECK:
			byodMsg = new HostCheckMessage();
			((HostCheckMessage) byodMsg).setTlvs(ByteUtil.subArray(bsMsg,8,nLen-8));
			break;
		case BYODMessage.BYOD_SMS_AUTH_REQ:
			byodMsg = new SmsReqMessage();
			((SmsReqMessage) byodMsg).setTlvs(ByteUtil.subArray(bsMsg,8,nLen-8));
			break;
		case BYODMessage.BYOD_SMS_AUTH_REQ_RSP:
			byodMsg = new SmsRespMessage();
			((SmsRespMessage) byodMsg).setTlvs(ByteUtil.subArray(bsMsg,8,nLen-8));
			break;
		case BYODMessage.BYOD_CHANGE_PWD_RSP:
			byodMsg = new ChangePwdRespMessage();
			((ChangePwdRespMessage) byodMsg).setTlvs(ByteUtil.subArray(bsMsg,8,nLen-8));
			break;
		case BYODMessage.BYOD_SMS_AUTH_RSP: 
			byodMsg = new SmsAuthRespMessage();
			((SmsAuthRespMessage) byodMsg).setTlvs(ByteUtil.subArray(bsMsg,8,nLen-8));
			break;
		// An incoming code 17 is decoded into SmsAuthReqMessage, the same class the client
		// encodes.
		case BYODMessage.BYOD_SMS_AUTH:
			byodMsg = new SmsAuthReqMessage();
			((SmsAuthReqMessage) byodMsg).setTlvs(ByteUtil.subArray(bsMsg,8,nLen-8));
			break;
		// Any other code, such as BYOD_SSL_CONNECT (0x30), throws, and the message includes the
		// numeric type.
		default:
			throw new LanvaRoException("\u6536\u5230\u4e0d\u80fd\u8bc6\u522b\u7684\u6d88\u606f,CommandID="+nType);
		}
		
		// messages without a body yield null
		if(byodMsg!=null)
		{
			// Byte 1 is the flag and byte 0 the version. Type and length reuse the values parsed
			// above.
			byodMsg.setFlag(ByteUtil.toNumberic(bsMsg,1,1));
			byodMsg.setLength(nLen);
			byodMsg.setType(nType);
			byodMsg.setVersion(ByteUtil.toNumberic(bsMsg, 0, 1));
		}
		return byodMsg;
	}
}
