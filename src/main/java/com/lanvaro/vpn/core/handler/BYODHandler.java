/*
 * Common entry point that every server-message handler implements, picked by command id.
 */
package com.lanvaro.vpn.core.handler;

import com.lanvaro.vpn.core.message.BYODMessage;

/**
 * 客户端消息执行器，
 * 
 * 根据commandID获得对应的handler多态的执行入口函数，封装具体的操作
 */
public interface BYODHandler {

    public int execMessage(BYODMessage msg);

}
