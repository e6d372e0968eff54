/*
 * Handles the server's new-key response, which carries the IPsec parameters for the tunnel. It
 * stores the SPI, encryption and authentication algorithms, compression settings and session id in
 * the shared VPN config. On an OK status it closes the SSL channel, derives key material from the
 * config's keymat string by chained SHA-1, and passes it with both addresses to the native tunnel
 * initializer. A native return of 0 logs success and notifies observers; anything else disconnects
 * both connections, may start the reconnect service and notifies failure. Other statuses lead to
 * no further action.
 */
package com.lanvaro.vpn.core.handler;

import android.content.Intent;
import android.util.Log;

import com.lanvaro.vpn.NativeClass;
import com.lanvaro.vpn.R;
import com.lanvaro.vpn.core.StateCode;
import com.lanvaro.vpn.core.message.BYODMessage;
import com.lanvaro.vpn.core.message.NewKeyRespMessage;
import com.lanvaro.vpn.core.observer.BYODObserver;
import com.lanvaro.vpn.core.observer.BYODObserverManager;
import com.lanvaro.vpn.core.ssl.BYODSSLConnection;
import com.lanvaro.vpn.core.task.ReconnectService;
import com.lanvaro.vpn.core.tlv.TLVBuilder;
import com.lanvaro.vpn.core.tlv.TLVDictMirror;
import com.lanvaro.vpn.core.tlv.TerminalParams;
import com.lanvaro.vpn.core.vpn.BYODVPNConnection;
import com.lanvaro.vpn.core.vpn.BYODVPNConnectionConfig;
import com.lanvaro.vpn.ui.MainActivity;
import com.lanvaro.vpn.ui.model.LogModel;
import com.lanvaro.vpn.util.App;
import com.lanvaro.vpn.util.DaoHelper;
import com.lanvaro.vpn.util.WisdombudUtil;
import com.j256.ormlite.dao.Dao;

import java.security.MessageDigest;
import java.util.Date;
import java.util.Iterator;

/**
 * 客户端收到NewKey响应消息处理
 */
public class NewKeyHandler implements BYODHandler {

    private Dao<LogModel, Long> logDao = null;

    @Override
    public int execMessage(BYODMessage msg) {
        try {
            // 调用NativeClass中方法实现协商
            logDao = new DaoHelper(App.getContext()).getDao(LogModel.class);
            NewKeyRespMessage newKeyRespMessage = (NewKeyRespMessage) msg;
            byte[] bytes = newKeyRespMessage.getTlvs();
            TerminalParams params = TLVBuilder.decodeFromBytes(bytes);

            String statusString = params.getParameter(TLVDictMirror.CM_PAYLOAD_STATUS);
            // Status, SPI and both algorithm fields are required: a missing or non-numeric one
            // throws before the config is touched, while the compression and session fields may be
            // null and are stored as returned.
            int status = (int) Long.parseLong(statusString);
            String ipcompAlg = params.getParameter(TLVDictMirror.CM_PAYLOAD_IPCOMP_ALG);
            String ipcompCpi = params.getParameter(TLVDictMirror.CM_PAYLOAD_IPCOMP_CPI);
            String sessionId = params.getParameter(TLVDictMirror.CM_PAYLOAD_SESSION_ID);
            Long spi = Long.parseLong(params.getParameter(TLVDictMirror.CM_PAYLOAD_SPI));
            short encAlg = Short.parseShort(params.getParameter(TLVDictMirror.CM_PAYLOAD_ENC_ALG));
            short authAlg = Short.parseShort(params.getParameter(TLVDictMirror.CM_PAYLOAD_AUTH_ALG));

            BYODVPNConnectionConfig config = BYODVPNConnectionConfig.getInstance();

            // The config is updated before the status is checked, so a non-OK response still
            // replaces the stored SPI and algorithms.
            config.setSpi(spi);

            config.setEncAlg(encAlg);
            config.setAuthAlg(authAlg);

            config.setIpcompAlg(ipcompAlg);
            config.setIpcompCpi(ipcompCpi);
            config.setSessionId(sessionId);

            LogModel log = new LogModel();
            // 设置时间戳
            log.setTimeStamp(WisdombudUtil.dataTimeFormat(new Date()));
            String logContent = "";

            switch (status) {
                case StateCode.CM_AUTH_STATUS_OK:
                    // 建立VPN隧道
                    // 释放SSL通道
                    BYODSSLConnection.getInstance().disconnect();
                    // The SSL channel has just been closed; the tunnel endpoints are the local and
                    // server addresses converted to longs by ip2Long.
                    Long srcIp = WisdombudUtil.ip2Long(BYODVPNConnectionConfig.getInstance().getLocalAddress());
                    Long dstIp = WisdombudUtil.ip2Long(BYODVPNConnectionConfig.getInstance().getServerAddress());
                    // 由keymat迭代SHA-1生成密钥材料
                    byte[] keymat = new byte[256];
                    // Ten SHA-1 rounds of 20 bytes fill bytes 0 to 199 of the 256-byte buffer.
                    // Round 0 hashes the keymat string's bytes in the platform default charset;
                    // round i hashes everything produced so far and writes at offset 20·i, e.g.
                    // round 3 hashes bytes 0 to 59 and writes bytes 60 to 79. Bytes 200 to 255
                    // stay zero.
                    try {
                        MessageDigest md = MessageDigest.getInstance("SHA-1");
                        for (int i = 0; i < 10; i++) {
                            md.reset();
                            if (i == 0) {
                                md.update(BYODVPNConnectionConfig.getInstance().getKeymat().getBytes());
                            } else {
                                md.update(keymat, 0, md.getDigestLength() * i);
                            }
                            md.digest(keymat, md.getDigestLength() * i, md.getDigestLength());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // 调用ipsec的C lib初始化隧道
                    int returnValue = NativeClass.ipsec_tunnel_init(config.getLocalSpi(), spi, keymat, encAlg, authAlg, srcIp,
                            dstIp);

                    // The initializer receives the local SPI from the config and the server SPI
                    // parsed above; 0 is treated as success and any other value as failure.
                    if (returnValue == 0) {
                        // 成功
                        String result = "success";
                        logContent = App.getContext().getString(R.string.new_key_message_success) + ":" + status;
                        log.setLogContent(logContent);
                        logDao.create(log);
                        Log.i("VPN", "ipsec tunnel native init success");

                        for (Iterator<BYODObserver> it = BYODObserverManager.observerList.iterator(); it.hasNext();) {
                            BYODObserver o = it.next();
                            o.msgFeedback(BYODMessage.BYOD_NEW_KEY, result, App.getContext().getString(R.string.new_key_message_success1));
                        }

                    } else {
                        // 失败
                        String result = "failure";
                        // 如果建立隧道不成功则断开连接
                        logContent = App.getContext().getString(R.string.new_key_message_failure) + ":" + status;
                        log.setLogContent(logContent);
                        logDao.create(log);

                        Log.i("VPN", "ipsec tunnel native init failed");

                        // Task removal is guarded on its own so both connections are still
                        // disconnected if it fails; here the VPN link is closed before the SSL
                        // link.
                        try {
                            // 移除所有任务
                            BYODVPNConnection.getInstance().removeAllTask();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        BYODVPNConnection.getInstance().disconnect();
                        BYODSSLConnection.getInstance().disconnect();

                        // The reconnect service is started only when no MainActivity instance is
                        // held.
                        if (MainActivity.instance == null) {

                            Intent intent = new Intent(App.getContext(), ReconnectService.class);
                            App.getContext().startService(intent);
                        }

                        for (Iterator<BYODObserver> it = BYODObserverManager.observerList.iterator(); it.hasNext();) {
                            BYODObserver o = it.next();
                            o.msgFeedback(BYODMessage.BYOD_NEW_KEY, result, App.getContext().getString(R.string.new_key_message_failure1));
                        }

                    }

                    break;

                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    static {
        // The encap native library is loaded when the class is initialized, so a missing library
        // fails there with UnsatisfiedLinkError, before any execMessage call.
        System.loadLibrary("encap");
    }

}
