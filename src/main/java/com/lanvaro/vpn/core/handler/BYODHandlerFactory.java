/*
 * Maps the command id of a received message to the handler that processes it, using a chain of
 * equality tests against the BYODMessage id constants. A new handler object is built on every
 * call, eleven ids are mapped, and any other id raises LanvaRoException instead of returning a
 * handler.
 */
package com.lanvaro.vpn.core.handler;

import com.lanvaro.vpn.core.exception.LanvaRoException;
import com.lanvaro.vpn.core.message.BYODMessage;

/**
 * 客户端消息执行器，工厂类
 * 
 * 根据commandID获得对应的handler多态的执行入口函数，封装具体的操作
 */
public class BYODHandlerFactory {

    /**
     * Returns a new handler instance on each call. Any id not listed here, such as 0, 7 or 17,
     * throws LanvaRoException.
     */
    public static BYODHandler getHandler(long commandId) throws LanvaRoException {
        // Stays null when no test matches, which the check below turns into an exception.
        BYODHandler handler = null;

        if (commandId == BYODMessage.BYOD_AUTH) {
            handler = new AUTHHandler();
        } else if (commandId == BYODMessage.BYOD_CLT_INFO) {
            handler = new CltInfoHandler();
        } else if (commandId == BYODMessage.BYOD_SET_IP) {
            handler = new SetIpHandler();
        } else if (commandId == BYODMessage.BYOD_SET_ROUTE) {
            handler = new SetRouteHandler();
        } else if (commandId == BYODMessage.BYOD_KEY_DONE) {
            handler = new KeyDoneHandler();
        } else if (commandId == BYODMessage.BYOD_NEW_KEY) {
            handler = new NewKeyHandler();
        } else if (commandId == BYODMessage.BYOD_SMS_AUTH_RSP) {
            handler = new SmsAuthHandler();
        } else if (commandId == BYODMessage.BYOD_SMS_AUTH_REQ_RSP) {
            handler = new SmsHandler();
        } else if (commandId == BYODMessage.BYOD_RE_KEY) {
            handler = new RekeyHandler();
        } else if (commandId == BYODMessage.BYOD_CHANGE_PWD_RSP) {
            handler = new ChangePwdRespHandler();
        } else if (commandId == BYODMessage.BYOD_HOST_CHECK) {
            handler = new HostCheckHandler();
        }
        // The exception text includes the rejected id, so callers must catch LanvaRoException
        // rather than test the result for null.
        if (null == handler) {
            throw new LanvaRoException("收到不能识别的消息,CommandID=" + commandId);
        }

        return handler;
    }

}
