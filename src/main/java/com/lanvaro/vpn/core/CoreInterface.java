/*
 * Gives the UI static entry points into the VPN core, all working through the shared singletons
 * BYODSSLConnection, BYODVPNConnection and BYODVPNConnectionConfig. Request methods wrap
 * TerminalParam values in TerminalParams, encode them with TLVBuilder and put the message on the
 * SSL connection's sender queue without waiting for a reply. Login stores the settings on its
 * config singleton before starting the SSL exchange, and newKey records its key material and local
 * SPI on the VPN config before queuing. Logout sends one encrypted datagram over the VPN socket,
 * writes a log row, tears down the VPN, the SSL link and the services in turn, then notifies each
 * registered observer.
 */
package com.lanvaro.vpn.core;

import android.content.Intent;

import com.lanvaro.vpn.R;
import com.lanvaro.vpn.core.message.NewKeyReqMessage;
import com.lanvaro.vpn.core.message.SmsAuthReqMessage;
import com.lanvaro.vpn.core.message.SmsReqMessage;
import com.lanvaro.vpn.core.observer.BYODObserver;
import com.lanvaro.vpn.core.observer.BYODObserverManager;
import com.lanvaro.vpn.core.ssl.BYODSSLConnection;
import com.lanvaro.vpn.core.ssl.BYODSSLConnectionConfig;
import com.lanvaro.vpn.core.task.LoginService;
import com.lanvaro.vpn.core.tlv.TLVBuilder;
import com.lanvaro.vpn.core.tlv.TLVDictMirror;
import com.lanvaro.vpn.core.tlv.TerminalParam;
import com.lanvaro.vpn.core.tlv.TerminalParams;
import com.lanvaro.vpn.core.vpn.BYODVPNConnection;
import com.lanvaro.vpn.core.vpn.BYODVPNConnectionConfig;
import com.lanvaro.vpn.ui.model.LogModel;
import com.lanvaro.vpn.ui.model.VpnConfigInfo;
import com.lanvaro.vpn.util.App;
import com.lanvaro.vpn.util.DaoHelper;
import com.lanvaro.vpn.util.SecurityUtil;
import com.lanvaro.vpn.util.WisdombudUtil;
import com.j256.ormlite.dao.Dao;

import java.net.DatagramPacket;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.sql.SQLException;
import java.util.Date;

public class CoreInterface {
    /**
     * Queues a request carrying one TLV, tag 4 with value "1"; nothing here waits for or reads the
     * answer.
     */
    public static void getAuthCode() {
        TerminalParam terminalParam = new TerminalParam();
        terminalParam.setTlvTag(4L);
        terminalParam.setTlvValue("1");
        TerminalParams terminalParams = new TerminalParams();
        terminalParams.addParam(terminalParam);

        SmsReqMessage message = new SmsReqMessage();
        message.setTlvs(TLVBuilder.encodeTLV(terminalParams));
        BYODSSLConnection.getInstance().putSenderQueue(message);
    }

    // 提交短信验证码
    public static void submitAuthCode(String authCode) {

        // 第一个TLV
        TerminalParam terminalParam = new TerminalParam();
        // The code is passed on without any check here, so empty or null input reaches the encoder
        // as given.
        terminalParam.setTlvTag(TLVDictMirror.CM_PAYLOAD_SMS_AUTH_CODE);
        terminalParam.setTlvValue(authCode);

        TerminalParams terminalParams = new TerminalParams();
        terminalParams.addParam(terminalParam);
        SmsAuthReqMessage message = new SmsAuthReqMessage();
        message.setTlvs(TLVBuilder.encodeTLV(terminalParams));

        BYODSSLConnection.getInstance().putSenderQueue(message);
    }

    /**
     * 获取vpn隧道配置
     */
    public static BYODVPNConnectionConfig getConfig() {
        // Hands out the shared singleton, so changes a caller makes are seen by newKey and logout,
        // which use the same instance.
        return BYODVPNConnectionConfig.getInstance();
    }

    /**
     * 修改密码
     */
    public static void changePwd(String oldPwd, String newPwd) {
        BYODSSLConnection.getInstance().changePwd(oldPwd, newPwd);
    }

    public static boolean getVpnConnectState() {
        // Reads the flag kept on the config singleton; no socket is probed.
        return BYODVPNConnectionConfig.getInstance().isConnectState();
    }

    /**
     * 登录
     */
    public static void login(VpnConfigInfo info) {
        BYODSSLConnectionConfig sslConnectionConfig = BYODSSLConnectionConfig.getInstance();
        // The info must be set before consult, which is given this same singleton; a later login
        // overwrites the stored info.
        sslConnectionConfig.setInfo(info);
        BYODSSLConnection.getInstance().consult(sslConnectionConfig);
    }

    /**
     * 登出
     */
    public static void logout() {
        // Only 31 bytes are written into the 65535-byte buffer; flip sets the limit to 31 and the
        // position to 0, so the array below is exactly 31 bytes long.
        ByteBuffer byteBuffer = ByteBuffer.allocate(65535);
        byteBuffer.put((byte) 69);
        byteBuffer.put((byte) 0);
        byteBuffer.put((byte) 0);
        byteBuffer.put((byte) 32);
        byteBuffer.put((byte) -92);
        byteBuffer.put((byte) 22);
        byteBuffer.put((byte) 0);
        byteBuffer.put((byte) 0);
        byteBuffer.put((byte) 32);
        byteBuffer.put((byte) 17);
        byteBuffer.put((byte) -10);
        byteBuffer.put((byte) -73);
        byteBuffer.put((byte) 0);
        byteBuffer.put((byte) 0);
        byteBuffer.put((byte) 0);
        byteBuffer.put((byte) 0);
        byteBuffer.put((byte) 0);
        byteBuffer.put((byte) 0);
        byteBuffer.put((byte) 0);
        byteBuffer.put((byte) 0);
        byteBuffer.put((byte) 0);
        byteBuffer.put((byte) 0);
        byteBuffer.put((byte) 0);
        byteBuffer.put((byte) 0);
        byteBuffer.put((byte) 12);
        byteBuffer.put((byte) 12);
        byteBuffer.put((byte) -13);
        byteBuffer.put((byte) 0);
        byteBuffer.put((byte) 0);
        byteBuffer.put((byte) 0);
        byteBuffer.put((byte) 2);
        ((Buffer) byteBuffer).flip();
        final byte[] buffer = new byte[byteBuffer.limit()];
        byteBuffer.get(buffer);
        try {
            // The packet carries no address, so it goes to the socket's connected peer; any
            // failure is printed and the teardown below still runs.
            byte[] byteMsg = SecurityUtil.msgEncrypt(buffer, buffer.length);
            BYODVPNConnection.getInstance().socket.send(new DatagramPacket(byteMsg, byteMsg.length));
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // Only SQLException is caught here, so any other exception from this block would leave
            // logout before the teardown steps.
            LogModel log = new LogModel();
            log.setTimeStamp(WisdombudUtil.dataTimeFormat(new Date()));
            String content = App.getContext().getString(R.string.disconnect_connect);
            log.setLogContent(content);
            Dao<LogModel, Long> logDao = new DaoHelper(App.getContext()).getDao(LogModel.class);
            logDao.create(log);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        // Each teardown step has its own try, so a failure in the VPN disconnect does not stop the
        // SSL disconnect or the service stop.
        try {
            BYODVPNConnection.getInstance().disconnect();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            BYODSSLConnection.getInstance().disconnect();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            stopService();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Observers are told only after teardown and are given the config singleton, so they read
        // the state left by the steps above.
        for (BYODObserver observer : BYODObserverManager.observerList) {
            observer.vpnStateNotice(BYODVPNConnectionConfig.getInstance());
        }
    }

    // 下发密钥
    public static void newKey() {
        TerminalParam rekeyTrigger = new TerminalParam();
        rekeyTrigger.setTlvTag(TLVDictMirror.CM_PAYLOAD_KEY_EXCH_MODE);
        rekeyTrigger.setTlvValue(String.valueOf(3L));

        String keyString = WisdombudUtil.buildRandom(6);
        TerminalParam rekeyKeymat = new TerminalParam();
        rekeyKeymat.setTlvTag(TLVDictMirror.CM_PAYLOAD_KEYMAT);
        rekeyKeymat.setTlvValue(keyString);
        // Stored before queuing, so the config already holds the key material this request
        // advertises.
        BYODVPNConnectionConfig.getInstance().setKeymat(keyString);

        TerminalParam rekeySpiLoc = new TerminalParam();
        rekeySpiLoc.setTlvTag(TLVDictMirror.CM_PAYLOAD_SPI);
        int spiInt = WisdombudUtil.nextInt();
        rekeySpiLoc.setTlvValue(String.valueOf(spiInt));
        // The widening cast keeps the sign: an int of -1 is stored as -1L, not 4294967295, and the
        // TLV carries "-1".
        BYODVPNConnectionConfig.getInstance().setLocalSpi((long) spiInt);

        TerminalParam rekeyIpcompCpi = new TerminalParam();
        rekeyIpcompCpi.setTlvTag(TLVDictMirror.CM_PAYLOAD_IPCOMP_CPI);
        rekeyIpcompCpi.setTlvValue("00");

        TerminalParams terminalParams = new TerminalParams();
        terminalParams.addParam(rekeyTrigger);
        terminalParams.addParam(rekeyKeymat);
        terminalParams.addParam(rekeySpiLoc);
        terminalParams.addParam(rekeyIpcompCpi);

        byte[] tlvs = TLVBuilder.encodeTLV(terminalParams);

        NewKeyReqMessage message = new NewKeyReqMessage();
        message.setTlvs(tlvs);
        BYODSSLConnection.getInstance().putSenderQueue(message);
    }

    /**
     * 注销
     */
    public static void disconnect() {
        // Closes only the SSL link; unlike logout it does not touch the VPN connection or the
        // services and notifies no observer.
        BYODSSLConnection.getInstance().disconnect();
    }

    /**
     * 停止服务
     */
    public static void stopService() {
        // Stops both services through the application context, then clears the tasks held by the
        // VPN singleton; logout calls this after both disconnects.
        Intent intent = new Intent(App.getContext(), LoginService.class);
        App.getContext().stopService(intent);
        intent = new Intent(App.getContext(), BYODVPNConnection.class);
        App.getContext().stopService(intent);
        BYODVPNConnection.getInstance().removeAllTask();
    }
}
