/*
 * Handles a host-check message from the server. It always logs receipt, and when the payload
 * carries the MD5 field it stores that value in the shared config and queues two reply messages on
 * the SSL sender queue: one with the MD5 tag set to "1" and one with a result size of "0". Every
 * observer is then told BYOD_HOST_CHECK succeeded, with empty feedback. Exceptions are printed and
 * 0 is returned.
 */
package com.lanvaro.vpn.core.handler;

import com.lanvaro.vpn.R;
import com.lanvaro.vpn.core.message.BYODMessage;
import com.lanvaro.vpn.core.message.HostCheckMessage;
import com.lanvaro.vpn.core.observer.BYODObserver;
import com.lanvaro.vpn.core.observer.BYODObserverManager;
import com.lanvaro.vpn.core.ssl.BYODSSLConnection;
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
import java.util.Iterator;
import java.util.List;

/**
 * 客户端收到主机检查响应消息处理
 */
public class HostCheckHandler implements BYODHandler {

    private Dao<LogModel, Long> logDao = null;

    @Override
    public int execMessage(BYODMessage msg) {
        try {
            logDao = new DaoHelper(App.getContext()).getDao(LogModel.class);
            HostCheckMessage hostCheckMessage = (HostCheckMessage) msg;
            byte[] bytes = hostCheckMessage.getTlvs();
            TerminalParams params = TLVBuilder.decodeFromBytes(bytes);

            String md5 = params.getParameter(TLVDictMirror.CM_PAYLOAD_HOST_CHECK_MD5);

            LogModel log = new LogModel();
            // 设置时间戳
            log.setTimeStamp(WisdombudUtil.dataTimeFormat(new Date()));
            // The log row is written before the payload is examined, so receipt is recorded even
            // if the MD5 value later fails to parse.
            String logContent = App.getContext().getString(R.string.host_check_message);
            log.setLogContent(logContent);
            logDao.create(log);

            // Without the MD5 field no reply is queued, yet observers are still told the check
            // succeeded.
            if (md5 != null) {
                // The field must be a decimal number within long range; otherwise parseLong throws
                // and neither replies nor observer notices follow.
                long longmd5 = Long.parseLong(md5);
                BYODVPNConnectionConfig.getInstance().setMd5(longmd5);
                TerminalParam paramHostCheck = new TerminalParam();
                paramHostCheck.setTlvTag(TLVDictMirror.CM_PAYLOAD_HOST_CHECK_MD5);

                paramHostCheck.setTlvValue("1");

                TerminalParam paramCheckNum = new TerminalParam();
                paramCheckNum.setTlvTag(TLVDictMirror.CM_PAYLOAD_HOST_CHECK_RESULT_SIZE);

                paramCheckNum.setTlvValue("0");

                // Each parameter is encoded into its own message rather than combined into one
                // payload.
                TerminalParams paramsHostCheck = new TerminalParams();
                paramsHostCheck.addParam(paramHostCheck);
                byte[] bytesHostCheck = TLVBuilder.encodeTLV(paramsHostCheck);
                HostCheckMessage hostCheckReply = new HostCheckMessage();
                hostCheckReply.setTlvs(bytesHostCheck);

                TerminalParams paramsCheckNum = new TerminalParams();
                paramsCheckNum.addParam(paramCheckNum);
                byte[] bytesCheckNum = TLVBuilder.encodeTLV(paramsCheckNum);
                HostCheckMessage checkNumReply = new HostCheckMessage();
                checkNumReply.setTlvs(bytesCheckNum);

                // The MD5 reply is queued before the result-size reply.
                BYODSSLConnection.getInstance().putSenderQueue(hostCheckReply);

                BYODSSLConnection.getInstance().putSenderQueue(checkNumReply);

            }

            String result = "success";
            String feedBack = "";
            List<BYODObserver> observers = BYODObserverManager.observerList;
            for (Iterator<BYODObserver> it = observers.iterator(); it.hasNext();) {
                BYODObserver o = it.next();
                o.msgFeedback(BYODMessage.BYOD_HOST_CHECK, result, feedBack);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

}
