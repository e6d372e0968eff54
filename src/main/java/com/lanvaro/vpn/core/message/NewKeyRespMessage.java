package com.lanvaro.vpn.core.message;

/**
 * The gateway's answer to NewKeyReqMessage: the same header and TLV body.
 */
public class NewKeyRespMessage extends NewKeyReqMessage {
}
