/*
 * Handles the server's reply to a request for an SMS code. The SMS device error and reapply-limit
 * codes map to result "revalidate" with a localised message. Every status, OK included, is then
 * passed to all registered observers as BYOD_SMS_AUTH_REQ_RSP, and a LogModel row records success
 * or failure with the numeric status.
 */
package com.lanvaro.vpn.core.handler;

import com.lanvaro.vpn.R;
import com.lanvaro.vpn.core.StateCode;
import com.lanvaro.vpn.core.message.BYODMessage;
import com.lanvaro.vpn.core.message.SmsRespMessage;
import com.lanvaro.vpn.core.observer.BYODObserver;
import com.lanvaro.vpn.core.observer.BYODObserverManager;
import com.lanvaro.vpn.core.tlv.TLVBuilder;
import com.lanvaro.vpn.core.tlv.TLVDictMirror;
import com.lanvaro.vpn.core.tlv.TerminalParams;
import com.lanvaro.vpn.ui.model.LogModel;
import com.lanvaro.vpn.util.App;
import com.lanvaro.vpn.util.DaoHelper;
import com.lanvaro.vpn.util.WisdombudUtil;
import com.j256.ormlite.dao.Dao;

import java.util.Date;

public class SmsHandler implements BYODHandler {

	private Dao<LogModel, Long> logDao;

	@Override
	public int execMessage(BYODMessage message) {
		try {
			logDao = new DaoHelper(App.getContext()).getDao(LogModel.class);
			SmsRespMessage respMessage = (SmsRespMessage) message;
			TerminalParams params;
			try {
				params = TLVBuilder.decodeFromBytes(respMessage.getTlvs());
				// A missing or non-numeric status throws NumberFormatException, which the inner
				// catch swallows, so observers are not notified and no log row is written.
				int status = (int) Long.parseLong(params.getParameter(TLVDictMirror.CM_PAYLOAD_STATUS));
				LogModel log = new LogModel();
				log.setTimeStamp(WisdombudUtil.dataTimeFormat(new Date()));
				String result = "";
				String feedback = "";
				// OK is not in this switch, so observers receive empty result and feedback for it.
				switch (status) {
				case StateCode.CM_STATUS_SMS_DEVICE_ERROR:
					result = "revalidate";
					feedback = App.getContext().getString(
							R.string.sms_equipment_malfunction);
					break;
				case StateCode.CM_STATUS_SMS_AUTH_REAPPLY_LIMIT:
					result = "revalidate";
					feedback = App.getContext().getString(
							R.string.reapply_the_number_has_exceeded_the_limit);
					break;
				default:
					break;
				}
				// Unlike SmsAuthHandler, observers are notified before the log row is written, so
				// a failing log write does not stop the notification.
				for (BYODObserver observer : BYODObserverManager.observerList) {
					observer.msgFeedback(BYODMessage.BYOD_SMS_AUTH_REQ_RSP, result, feedback);
				}
				String content;
				if (status == StateCode.CM_AUTH_STATUS_OK)
					content = App.getContext().getString(
							R.string.auth_message_success)
							+ ":" + status;
				else
					content = App.getContext().getString(
							R.string.auth_message_failure)
							+ ":" + status;
				log.setLogContent(content);
				logDao.create(log);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}
}
