/*
 * Handles the server's authentication response. It decodes the TLV payload, copies the optional
 * allow-password, cookie, auto-connect and SMS fields into the shared connection config
 * singletons, then maps the status code to a result of "success", "sms" or "failure" plus a
 * localized feedback text. A failure writes a log row, disconnects both the SSL and VPN
 * connections and may start the reconnect service. A success writes a log row and queues a
 * client-info request on the SSL sender queue. Every registered observer is then told the
 * BYOD_AUTH result; exceptions are printed and swallowed, and 0 is returned.
 */
package com.lanvaro.vpn.core.handler;

import android.content.Intent;

import com.lanvaro.vpn.R;
import com.lanvaro.vpn.core.StateCode;
import com.lanvaro.vpn.core.message.AUTHRespMessage;
import com.lanvaro.vpn.core.message.BYODMessage;
import com.lanvaro.vpn.core.message.CltInfoReqMessage;
import com.lanvaro.vpn.core.observer.BYODObserver;
import com.lanvaro.vpn.core.observer.BYODObserverManager;
import com.lanvaro.vpn.core.ssl.BYODSSLConnection;
import com.lanvaro.vpn.core.ssl.BYODSSLConnectionConfig;
import com.lanvaro.vpn.core.task.ReconnectService;
import com.lanvaro.vpn.core.tlv.TLVBuilder;
import com.lanvaro.vpn.core.tlv.TLVDictMirror;
import com.lanvaro.vpn.core.tlv.TerminalParam;
import com.lanvaro.vpn.core.tlv.TerminalParams;
import com.lanvaro.vpn.core.vpn.BYODVPNConnection;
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
 * 客户端收到验证响应消息处理
 */
public class AUTHHandler implements BYODHandler {

    /**
     * Reassigned on every execMessage call from a fresh DaoHelper and used for both the failure
     * and the success log row.
     */
    private Dao<LogModel, Long> logDao = null;

    @Override
    public int execMessage(BYODMessage msg) {
        try {
            logDao = new DaoHelper(App.getContext()).getDao(LogModel.class);
            // The cast expects a BYOD_AUTH response; any other message type throws
            // ClassCastException, which the outer catch prints.
            AUTHRespMessage authRespMessage = (AUTHRespMessage) msg;
            byte[] bytes = authRespMessage.getTlvs();
            TerminalParams params = TLVBuilder.decodeFromBytes(bytes);

            String statusString = params.getParameter(TLVDictMirror.CM_PAYLOAD_STATUS);
            // Status is required: a missing field makes parseLong throw, so nothing is stored,
            // logged or reported to observers. The long is narrowed to int, keeping the low 32
            // bits, so "4294967297" would become 1.
            int status = (int) Long.parseLong(statusString);
            String allowString = params.getParameter(TLVDictMirror.CM_PAYLOAD_ALLOW_PWD);
            // Optional fields are applied only when present and non-empty; absent ones leave the
            // earlier config values as they were.
            if (allowString != null && !"".equals(allowString)) {
                int allow = (int) Long.parseLong(allowString);
                BYODVPNConnectionConfig.getInstance().setAllowPwd(allow);
            }
            String cookieString = params.getParameter(TLVDictMirror.CM_PAYLOAD_COOKIE);
            if (!"".equals(cookieString) && cookieString != null) {
                int cookie = (int) Long.parseLong(cookieString);
                BYODSSLConnectionConfig.getInstance().setCookie(cookie);
            }
            String autoConnectString = params.getParameter(TLVDictMirror.CM_PAYLOAD_CLIENT_AUTO_CONNECT);
            if (!"".equals(autoConnectString) && autoConnectString != null) {
                int autoConnect = (int) Long.parseLong(autoConnectString);
                BYODVPNConnectionConfig.getInstance().setAutoConnect(autoConnect);
            }

            // 短信验证标志字段
            String smsString = params.getParameter(TLVDictMirror.CM_PAYLOAD_NEED_SMS_AUTH);
            // Any non-empty SMS field, even "0", calls setSms(true); only a non-zero value turns
            // an OK status into the "sms" result below.
            int sms = 0;
            if (!"".equals(smsString) && smsString != null) {
                sms = (int) Long.parseLong(smsString);
                BYODVPNConnectionConfig.getInstance().setSms(true);
            }
            // Defaults to "failure", so every status other than OK, including codes the switch
            // does not list, takes the failure branch.
            String result = "failure";
            String feedBack = "";

            LogModel log = new LogModel();
            // 设置时间戳
            log.setTimeStamp(WisdombudUtil.dataTimeFormat(new Date()));
            String logContent = "";
            // Cleared before the switch so the flag ends up true only when this response itself
            // asks for SMS verification.
            BYODVPNConnectionConfig.getInstance().isSMS = false;

            switch (status) {
                case StateCode.CM_AUTH_STATUS_OK:
                    // 判定是否开启短信验证标志
                    if (sms != 0) {
                        result = "sms";
                        // 该状态作为是否进行短信验证的标志位
                        BYODVPNConnectionConfig.getInstance().isSMS = true;
                    } else {
                        result = "success";
                    }

                    break;
                case StateCode.CM_AUTH_STATUS_USER_OR_PASSW_ERRO:
                    // 用户名或密码错误
                    feedBack = App.getContext().getString(R.string.user_or_passw_erro);
                    break;
                case StateCode.CM_AUTH_STATUS_CERTIFICATE_ERRO:
                    // 证书错误
                    feedBack = App.getContext().getString(R.string.certificate_erro);
                    break;
                case StateCode.CM_AUTH_STATUS_HARDID_ERRO:
                    // 硬件ID错误
                    feedBack = App.getContext().getString(R.string.hardid_erro);
                    break;
                case StateCode.CM_AUTH_STATUS_INVALID_VER:
                    // 协议版本号不一致
                    feedBack = App.getContext().getString(R.string.protocol_version_not_match);
                    break;
                case StateCode.CM_AUTH_STATUS_FAIL:
                    // 认证错误
                    feedBack = App.getContext().getString(R.string.cm_auth_status_fail);
                    break;
                // The no-certificate code falls through and shares the login-mode message.
                case StateCode.CM_AUTH_STATUS_NO_CERTIFICATE:
                case StateCode.CM_STATUS_ERR_LOGIN_MODE_ERR:
                    // 登录模式错误
                    feedBack = App.getContext().getString(R.string.login_mode_err);
                    break;
                case StateCode.CM_STATUS_ERR_PAYLOAD:
                    // 发包不完整
                    feedBack = App.getContext().getString(R.string.client_sends_packets_incomplete);
                    break;
                // Session expiry still counts as a failure but leaves the feedback text empty.
                case StateCode.CM_STATUS_SESSION_EXPIRE:
                    break;
                case StateCode.CM_STATUS_ERR_MULTI_LOGON:
                    // 用户在别处登陆
                    feedBack = App.getContext().getString(R.string.users_have_landed_elsewhere);
                    break;
                case StateCode.CM_STATUS_ERR_IP_USED:
                    // 已分配的IP已被使用
                    feedBack = App.getContext().getString(R.string.assigned_ip_has_been_occupied);
                    break;
                case StateCode.CM_STATUS_ERR_CERT_CHECK:
                    // 客户端证书未通过校验/主体名
                    feedBack = App.getContext().getString(R.string.client_certificate_verification_fails_subject_name);
                    break;
                case StateCode.CM_STATUS_SMS_AUTH_TIMEOUT:
                    // 认证超时
                    feedBack = App.getContext().getString(R.string.authentication_timeout);
                    break;
                case StateCode.CM_STATUS_SMS_AUTH_SMS_NUMBER:
                    // 用户手机号配置错误
                    feedBack = App.getContext().getString(R.string.user_phone_number_configuration_error);
                    break;
                case StateCode.CM_STATUS_ERR_CERT_NOCN:
                    // 证书无CN
                    feedBack = App.getContext().getString(R.string.cert_no_cn);
                    break;

                // Unlisted codes get a generic text with the raw number appended, e.g. status 99
                // gives the unknown-response text followed by "status 99".
                default:
                    feedBack = App.getContext().getString(R.string.unknown_server_response) + "status "
                            + status;
                    break;
            }
            if (!(result.equals("success")) && !(result.equals("sms"))) {

                // The failure log carries the code and the result word, e.g. status 5 yields the
                // failure text followed by ":5，failure".
                logContent = App.getContext().getString(R.string.auth_message_failure) + ":" + status + "，"
                        + result;

                log.setLogContent(logContent);
                logDao.create(log);
                // Task removal is guarded on its own so an error there still lets both connections
                // be disconnected.
                try {
                    BYODVPNConnection.getInstance().removeAllTask();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                BYODSSLConnection.getInstance().disconnect();
                BYODVPNConnection.getInstance().disconnect();

                // The reconnect service is started only when its shared counter is non-zero.
                if (ReconnectService.count != 0) {
                    Intent intent = new Intent(App.getContext(), ReconnectService.class);
                    App.getContext().startService(intent);
                }

            } else {
                // On success the log row is written before the client-info request is queued, so a
                // database error here skips the request and the observer notice.
                logContent = App.getContext().getString(R.string.auth_message_success) + ":" + status;
                // 将实体保存到DB
                log.setLogContent(logContent);
                logDao.create(log);
                // 向服务器发送客户端信息
                sendCltInfoMsg(msg);
            }
            // Observers are notified after the branch, so on failure both connections are already
            // disconnected when they hear of it.
            List<BYODObserver> obs = BYODObserverManager.observerList;
            for (Iterator<BYODObserver> it = obs.iterator(); it.hasNext();) {
                BYODObserver o = it.next();
                o.msgFeedback(BYODMessage.BYOD_AUTH, result, feedBack);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * 发送客户端信息消息
     * @param msg
     */
    private void sendCltInfoMsg(BYODMessage msg) {
        // Builds a payload of the local and server addresses held in BYODVPNConnectionConfig,
        // encodes it once and hands it to the SSL connection's sender queue.
        TerminalParam paramServerInternetIp = new TerminalParam();
        paramServerInternetIp.setTlvTag(TLVDictMirror.CM_PAYLOAD_SVR_PUB_IPV4);
        paramServerInternetIp.setTlvValue(BYODVPNConnectionConfig.getInstance().getServerAddress());

        TerminalParam paramLocalInternetIp = new TerminalParam();
        paramLocalInternetIp.setTlvTag(TLVDictMirror.CM_PAYLOAD_CLT_PUB_IPV4);
        paramLocalInternetIp.setTlvValue(BYODVPNConnectionConfig.getInstance().getLocalAddress());

        TerminalParams params = new TerminalParams();
        params.addParam(paramLocalInternetIp);
        params.addParam(paramServerInternetIp);
        byte[] bytes = TLVBuilder.encodeTLV(params);

        CltInfoReqMessage cltInfoReqMessage = new CltInfoReqMessage();
        cltInfoReqMessage.setTlvs(bytes);
        BYODSSLConnection.getInstance().putSenderQueue(cltInfoReqMessage);
    }

}
