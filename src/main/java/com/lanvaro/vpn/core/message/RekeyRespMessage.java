package com.lanvaro.vpn.core.message;

/**
 * The gateway's answer to RekeyReqMessage: the same header and TLV body.
 */
public class RekeyRespMessage extends RekeyReqMessage {
}
