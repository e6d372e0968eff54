/*
 * Handles the server's reply to a password change. It reads the status, maps it to a result and
 * localized feedback, and on success makes the new password current in the shared config and, when
 * remember-me is on, in the stored connection record. It then writes a log row, notifies every
 * observer with BYOD_CHANGE_PWD_RSP and disconnects the SSL connection. Exceptions are printed and
 * 0 is returned.
 */
package com.lanvaro.vpn.core.handler;

import com.lanvaro.vpn.R;
import com.lanvaro.vpn.core.StateCode;
import com.lanvaro.vpn.core.message.BYODMessage;
import com.lanvaro.vpn.core.message.ChangePwdRespMessage;
import com.lanvaro.vpn.core.observer.BYODObserver;
import com.lanvaro.vpn.core.observer.BYODObserverManager;
import com.lanvaro.vpn.core.ssl.BYODSSLConnection;
import com.lanvaro.vpn.core.tlv.TLVBuilder;
import com.lanvaro.vpn.core.tlv.TLVDictMirror;
import com.lanvaro.vpn.core.tlv.TerminalParams;
import com.lanvaro.vpn.core.vpn.BYODVPNConnectionConfig;
import com.lanvaro.vpn.ui.model.LogModel;
import com.lanvaro.vpn.ui.model.VpnConfigInfo;
import com.lanvaro.vpn.util.App;
import com.lanvaro.vpn.util.DaoHelper;
import com.lanvaro.vpn.util.SecurityUtil;
import com.lanvaro.vpn.util.WisdombudUtil;
import com.j256.ormlite.dao.Dao;

import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * 客户端收到修改密码响应消息处理
 */
public class ChangePwdRespHandler implements BYODHandler {

    private Dao<LogModel, Long> logDao = null;

    @Override
    public int execMessage(BYODMessage msg) {
        try {
            logDao = new DaoHelper(App.getContext()).getDao(LogModel.class);
            ChangePwdRespMessage changePwdRespMessage = (ChangePwdRespMessage) msg;
            byte[] bytes = changePwdRespMessage.getTlvs();
            TerminalParams params = TLVBuilder.decodeFromBytes(bytes);

            String statusString = params.getParameter(TLVDictMirror.CM_PAYLOAD_STATUS);
            // A missing status makes parseLong throw, so no log row, no observer notice and no SSL
            // disconnect happen.
            int status = (int) Long.parseLong(statusString);
            String result = "";
            String feedBack = "";
            LogModel log = new LogModel();
            // 设置时间戳
            log.setTimeStamp(WisdombudUtil.dataTimeFormat(new Date()));
            String logContent = "";
            // Only three codes are listed; any other status leaves both result and feedback empty.
            switch (status) {
                case StateCode.CM_AUTH_STATUS_OK:
                    result = "success";
                    feedBack = App.getContext().getString(R.string.change_pwd_success2);
                    // Set first, without remember-me too, so the in-memory password follows the
                    // server even when the database update below fails.
                    BYODVPNConnectionConfig.getInstance().setPassword(
                            BYODVPNConnectionConfig.getInstance().getNewPwd());
                    try {
                        // The stored password changes only when remember-me is 1, and only on the
                        // first record whose connactionName matches; no match leaves the database
                        // as it was.
                        if (BYODVPNConnectionConfig.getInstance().getRememberMe() == 1) {
                            Dao<VpnConfigInfo, Long> dao = new DaoHelper(App.getContext())
                                    .getDao(VpnConfigInfo.class);
                            List<VpnConfigInfo> list = dao.queryBuilder().where()
                                    .eq("connactionName", BYODVPNConnectionConfig.getInstance().getConnectName())
                                    .query();
                            if (!list.isEmpty()) {
                                VpnConfigInfo vpn = list.get(0);
                                // The new password is written through SecurityUtil.encrypt before
                                // the record is updated.
                                vpn.setPassword(SecurityUtil.encrypt(BYODVPNConnectionConfig.getInstance().getNewPwd()));
                                dao.update(vpn);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case StateCode.CM_AUTH_STATUS_USER_OR_PASSW_ERRO:
                    result = "failure";
                    feedBack = App.getContext().getString(R.string.change_pwd_failure2);
                    break;
                case StateCode.CM_STATUS_ERR_AAA_FORBIDDEN:
                    result = "failure";
                    // 禁止用户修改认证服务器密码
                    feedBack = App.getContext().getString(R.string.prevent_users_to_change_the_password_authentication_server);
                    break;
            }
            // The log text is chosen by status alone, e.g. an unlisted status 7 gives the failure
            // text followed by "7." because result is empty.
            if (status == StateCode.CM_AUTH_STATUS_OK) {
                logContent = App.getContext().getString(R.string.change_pwd_success) + ":" + status;
            } else {
                logContent = App.getContext().getString(R.string.change_pwd_failure) + status + "." + result;
            }
            log.setLogContent(logContent);
            logDao.create(log);
            // For unlisted codes observers receive an empty result and feedback; the SSL link is
            // closed only after all observers were told, whatever the status.
            for (Iterator<BYODObserver> it = BYODObserverManager.observerList.iterator(); it.hasNext();) {
                BYODObserver o = it.next();
                o.msgFeedback(BYODMessage.BYOD_CHANGE_PWD_RSP, result, feedBack);
            }
            // 断开SSL连接
            BYODSSLConnection.getInstance().disconnect();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

}
