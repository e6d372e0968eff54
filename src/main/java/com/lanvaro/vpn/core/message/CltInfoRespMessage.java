package com.lanvaro.vpn.core.message;

/**
 * The gateway's answer to CltInfoReqMessage: the same header and TLV body.
 */
public class CltInfoRespMessage extends CltInfoReqMessage {
}
