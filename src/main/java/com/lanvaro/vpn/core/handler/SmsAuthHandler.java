/*
 * Handles the result of SMS code authentication. An OK status queues a CltInfoReqMessage on the
 * SSL sender, carrying the client and server public addresses from BYODVPNConnectionConfig; any
 * other status clears BYODSSLRecieverAllocation.flag. Known error codes are mapped to a result
 * word ("failure" or "revalidate") and a localised message. A LogModel row records the outcome
 * with the numeric status, and every registered observer then receives BYOD_SMS_AUTH_RSP with that
 * result and feedback.
 */
package com.lanvaro.vpn.core.handler;

import com.lanvaro.vpn.R;
import com.lanvaro.vpn.core.StateCode;
import com.lanvaro.vpn.core.message.BYODMessage;
import com.lanvaro.vpn.core.message.CltInfoReqMessage;
import com.lanvaro.vpn.core.message.SmsAuthRespMessage;
import com.lanvaro.vpn.core.observer.BYODObserver;
import com.lanvaro.vpn.core.observer.BYODObserverManager;
import com.lanvaro.vpn.core.ssl.BYODSSLConnection;
import com.lanvaro.vpn.core.ssl.BYODSSLRecieverAllocation;
import com.lanvaro.vpn.core.tlv.TLVBuilder;
import com.lanvaro.vpn.core.tlv.TLVDictMirror;
import com.lanvaro.vpn.core.tlv.TerminalParam;
import com.lanvaro.vpn.core.tlv.TerminalParams;
import com.lanvaro.vpn.core.vpn.BYODVPNConnectionConfig;
import com.lanvaro.vpn.ui.model.LogModel;
import com.lanvaro.vpn.util.App;
import com.lanvaro.vpn.util.DaoHelper;
import com.lanvaro.vpn.util.WisdombudUtil;
import com.j256.ormlite.dao.Dao;

import java.util.Date;

public class SmsAuthHandler implements BYODHandler {
	private Dao<LogModel, Long> logDao;

	@Override
	public int execMessage(BYODMessage message) {
		try {
			logDao = new DaoHelper(App.getContext()).getDao(LogModel.class);
			SmsAuthRespMessage respMessage = (SmsAuthRespMessage) message;
			TerminalParams params;
			try {
				params = TLVBuilder.decodeFromBytes(respMessage.getTlvs());
				// A missing or non-numeric status throws NumberFormatException, caught below, so
				// neither the log nor the observers learn of the response.
				int status = (int) Long.parseLong(params.getParameter(TLVDictMirror.CM_PAYLOAD_STATUS));
				LogModel log = new LogModel();
				log.setTimeStamp(WisdombudUtil.dataTimeFormat(new Date()));
				String result = "";
				String feedback = "";
				switch (status) {
				case StateCode.CM_AUTH_STATUS_OK:
					result = "success";
					TerminalParam serverPublicIpParam = new TerminalParam();
					serverPublicIpParam.setTlvTag(TLVDictMirror.CM_PAYLOAD_SVR_PUB_IPV4);
					serverPublicIpParam.setTlvValue(BYODVPNConnectionConfig.getInstance().getServerAddress());
					TerminalParam clientPublicIpParam = new TerminalParam();
					clientPublicIpParam.setTlvTag(TLVDictMirror.CM_PAYLOAD_CLT_PUB_IPV4);
					clientPublicIpParam.setTlvValue(BYODVPNConnectionConfig.getInstance().getLocalAddress());
					TerminalParam clientAutoConnectParam = new TerminalParam();
					clientAutoConnectParam.setTlvTag(TLVDictMirror.CM_PAYLOAD_CLIENT_AUTO_CONNECT);
					clientAutoConnectParam.setTlvValue("-1");
					// Only the client and server public IPv4 params are added, client first, and
					// their encoded TLVs become the body of the client-info request.
					TerminalParams respParams = new TerminalParams();
					respParams.addParam(clientPublicIpParam);
					respParams.addParam(serverPublicIpParam);
					byte[] tlvs = TLVBuilder.encodeTLV(respParams);
					CltInfoReqMessage cltInfoReqMessage = new CltInfoReqMessage();
					cltInfoReqMessage.setTlvs(tlvs);
					// The message is only queued here; the SSL connection's sender does the actual
					// sending.
					BYODSSLConnection.getInstance().putSenderQueue(cltInfoReqMessage);
					break;
				case StateCode.CM_STATUS_ERR_AAA_TIMEOUT:
					result = "failure";
					feedback = App
							.getContext()
							.getString(
									R.string.the_authentication_server_timeout);
					break;
				case StateCode.CM_STATUS_SMS_AUTH_CODE_ERROR:
					result = "failure";
					feedback = App.getContext().getString(
							R.string.card_code_input_errors);
					break;
				case StateCode.CM_STATUS_SMS_AUTH_TIMEOUT:
					// Timeout and retry-limit map to "revalidate", while the other listed error
					// codes map to "failure".
					result = "revalidate";
					feedback = App.getContext().getString(
							R.string.authentication_timeout);
					break;
				case StateCode.CM_STATUS_SMS_DEVICE_ERROR:
					result = "failure";
					feedback = App.getContext().getString(
							R.string.sms_equipment_malfunction);
					break;
				case StateCode.CM_STATUS_SMS_AUTH_RETRY_LIMIT:
					result = "revalidate";
					feedback = App
							.getContext()
							.getString(
									R.string.verification_code_input_errors_have_been_times_over_the_limit);
					break;
				case StateCode.CM_STATUS_SMS_AUTH_SMS_NUMBER:
					result = "failure";
					feedback = App
							.getContext()
							.getString(
									R.string.user_phone_number_configuration_error);
					break;

				// Unlisted codes leave result and feedback empty, but they still clear the flag
				// and are logged as a failure.
				default:
					break;
				}
				String content;
				if (status == StateCode.CM_AUTH_STATUS_OK)
					content = App.getContext().getString(
							R.string.sms_auth_success)
							+ ":" + status;
				else {
					BYODSSLRecieverAllocation.flag = false;
					content = App.getContext().getString(
							R.string.sms_auth_failure)
							+ ":" + status;
				}
				log.setLogContent(content);
				logDao.create(log);
				// Observers are notified after the log row is created, so if logDao.create throws,
				// the outer catch skips the notification.
				for (BYODObserver observer : BYODObserverManager.observerList) {
					observer.msgFeedback(BYODMessage.BYOD_SMS_AUTH_RSP, result, feedback);
				}
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}
}
