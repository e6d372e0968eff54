package com.lanvaro.vpn.core.handler;

import com.lanvaro.vpn.core.exception.LanvaRoException;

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
        BYODHandler handler = null;

        if (commandId == 1L) {
            handler = new AUTHHandler();
        } else if (commandId == 2L) {
            handler = new CltInfoHandler();
        } else if (commandId == 3L) {
            handler = new SetIpHandler();
        } else if (commandId == 4L) {
            handler = new SetRouteHandler();
        } else if (commandId == 6L) {
            handler = new KeyDoneHandler();
        } else if (commandId == 5L) {
            handler = new NewKeyHandler();
        } else if (commandId == 18L) {
            handler = new SmsAuthHandler();
        } else if (commandId == 16L) {
            handler = new SmsHandler();
        } else if (commandId == 10L) {
            handler = new RekeyHandler();
        } else if (commandId == 14L) {
            handler = new ChangePwdRespHandler();
        } else if (commandId == 0x0b) {
            handler = new HostCheckHandler();
        }
        if (null == handler) {
            throw new LanvaRoException("收到不能识别的消息,CommandID=" + commandId);
        }

        return handler;
    }

}
