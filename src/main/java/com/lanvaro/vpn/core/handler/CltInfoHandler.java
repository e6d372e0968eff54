/*
 * Handles the CltInfoRespMessage answering the client-info request that AUTHHandler queues after a
 * successful login. It reads the status, tells every observer with BYOD_CLT_INFO whether it was
 * OK, then writes a log row recording the code. Exceptions are printed and 0 is returned.
 */
package com.lanvaro.vpn.core.handler;

import com.lanvaro.vpn.R;
import com.lanvaro.vpn.core.StateCode;
import com.lanvaro.vpn.core.message.BYODMessage;
import com.lanvaro.vpn.core.message.CltInfoRespMessage;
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
import java.util.Iterator;

/**
 * 客户端收到客户端信息响应消息处理
 */
public class CltInfoHandler implements BYODHandler {

    private Dao<LogModel, Long> logDao = null;

    @Override
    public int execMessage(BYODMessage msg) {
        try {
            logDao = new DaoHelper(App.getContext()).getDao(LogModel.class);
            CltInfoRespMessage cltInfoRespMessage = (CltInfoRespMessage) msg;
            byte[] bytes = cltInfoRespMessage.getTlvs();
            TerminalParams params = TLVBuilder.decodeFromBytes(bytes);

            String statusString = params.getParameter(TLVDictMirror.CM_PAYLOAD_STATUS);
            // A missing or non-numeric status throws here, before observers or the log are
            // reached.
            int status = (int) Long.parseLong(statusString);

            LogModel log = new LogModel();
            // 设置时间戳
            log.setTimeStamp(WisdombudUtil.dataTimeFormat(new Date()));

            String result = "";
            String feedBack = "";
            // Only OK yields "success"; any other code leaves the result empty, and feedback is
            // empty in every case.
            switch (status) {
                case StateCode.CM_AUTH_STATUS_OK:
                    result = "success";
                    break;
                default:
                    break;
            }
            // Observers are notified before the log row is written, so a database failure below
            // does not keep the result from them.
            for (Iterator<BYODObserver> it = BYODObserverManager.observerList.iterator(); it.hasNext();) {
                BYODObserver o = it.next();
                o.msgFeedback(BYODMessage.BYOD_CLT_INFO, result, feedBack);
            }

            String logContent = "";
            if (status == StateCode.CM_AUTH_STATUS_OK) {
                logContent = App.getContext().getString(R.string.clt_info_message_success) + ":" + status;
            } else {
                logContent = App.getContext().getString(R.string.clt_info_message_failure) + ":" + status;
            }
            log.setLogContent(logContent);
            logDao.create(log);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

}
