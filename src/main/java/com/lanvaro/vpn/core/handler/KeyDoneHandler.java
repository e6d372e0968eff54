/*
 * Handles the server's key-done response: it reads the status and logs success or failure with the
 * code. Only an OK status notifies observers, with BYOD_KEY_DONE and "success"; any other status
 * is logged but reported to no observer. Exceptions are printed and 0 is returned.
 */
package com.lanvaro.vpn.core.handler;

import com.lanvaro.vpn.R;
import com.lanvaro.vpn.core.StateCode;
import com.lanvaro.vpn.core.message.BYODMessage;
import com.lanvaro.vpn.core.message.KeyDoneRespMessage;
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
import java.util.List;

/**
 * 客户端收到KeyDone响应消息处理
 */
public class KeyDoneHandler implements BYODHandler {

    private Dao<LogModel, Long> logDao = null;

    @Override
    public int execMessage(BYODMessage msg) {
        try {
            logDao = new DaoHelper(App.getContext()).getDao(LogModel.class);
            KeyDoneRespMessage keyDoneRespMessage = (KeyDoneRespMessage) msg;
            byte[] bytes = keyDoneRespMessage.getTlvs();
            TerminalParams params = TLVBuilder.decodeFromBytes(bytes);

            String statusString = params.getParameter(TLVDictMirror.CM_PAYLOAD_STATUS);
            // The status is parsed as a short, so a value outside -32768 to 32767, e.g. "40000",
            // throws and nothing is logged.
            short status = Short.parseShort(statusString);
            LogModel log = new LogModel();
            // 设置时间戳
            log.setTimeStamp(WisdombudUtil.dataTimeFormat(new Date()));

            if (status == StateCode.CM_AUTH_STATUS_OK) {
                String logContent = App.getContext().getString(R.string.key_done_message_success) + ":" + status;
                log.setLogContent(logContent);
                logDao.create(log);

                List<BYODObserver> obs = BYODObserverManager.observerList;
                for (Iterator<BYODObserver> it = obs.iterator(); it.hasNext();) {
                    BYODObserver o = it.next();
                    o.msgFeedback(BYODMessage.BYOD_KEY_DONE, "success", "");
                }
            } else {
                String logContent = App.getContext().getString(R.string.key_done_message_failure) + ":" + status;
                log.setLogContent(logContent);
                logDao.create(log);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

}
